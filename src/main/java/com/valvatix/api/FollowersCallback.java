package com.valvatix.api;

import com.valvatix.model.FollowersAnalytics;

import i.u.j_2;

import retrofit2.Call;
import com.valvatix.api.Callback;
import retrofit2.Response;

// Passes on a value taken from the daily follower differences, or null when the request fails.
public final class FollowersCallback implements Callback<FollowersAnalytics> {
    final AnalyticsRepository.Callback<Integer> callback;

    FollowersCallback(AnalyticsRepository.Callback<Integer> callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<FollowersAnalytics> call, Response<FollowersAnalytics> response) {
        Integer num = null;
        // When d() is false, the body is not read and the caller gets null.
        if (!response.d()) {
            this.callback.onResult(null);
            return;
        }
        FollowersAnalytics analytics = response.a();
        AnalyticsRepository.Callback<Integer> resultCallback = this.callback;
        // A null body or an absent dailyDifference key also yields null, so callers cannot tell
        // these cases from a failed request.
        if (!(analytics == null || analytics.getDailyDifference() == null)) {
            num = j_2.u(analytics.getDailyDifference());
        }
        resultCallback.onResult(num);
    }

    @Override
    public void onFailure(Call<FollowersAnalytics> call, Throwable t) {
        // Both failure paths end in a null result.
        call.cancel();
        this.callback.onResult(null);
    }
}
