package com.valvatix.api;

import com.valvatix.model.FollowersAnalytics;

import kotlin.collections.CollectionsKt;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// Passes on the sum of the daily follower differences, or null when the request fails.
public final class FollowersCallback implements Callback<FollowersAnalytics> {
    final AnalyticsRepository.Callback<Integer> callback;

    FollowersCallback(AnalyticsRepository.Callback<Integer> callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<FollowersAnalytics> call, Response<FollowersAnalytics> response) {
        Integer followerCountChange = null;
        // When isSuccessful() is false, the body is not read and the caller gets null.
        if (!response.isSuccessful()) {
            this.callback.onResult(null);
            return;
        }
        FollowersAnalytics analytics = response.body();
        // A null body or an absent dailyDifference key also yields null, so callers cannot tell
        // these cases from a failed request.
        if (!(analytics == null || analytics.getDailyDifference() == null)) {
            followerCountChange = CollectionsKt.sumOfInt(analytics.getDailyDifference());
        }
        this.callback.onResult(followerCountChange);
    }

    @Override
    public void onFailure(Call<FollowersAnalytics> call, Throwable t) {
        // Both failure paths end in a null result.
        call.cancel();
        this.callback.onResult(null);
    }
}
