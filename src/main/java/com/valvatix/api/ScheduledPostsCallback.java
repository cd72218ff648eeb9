/*
 * Adapts the Retrofit response for the scheduled-posts count into the repository's Integer
 * callback, passing the count on success and null otherwise.
 */
package com.valvatix.api;

import com.valvatix.model.ScheduledPostsCount;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class ScheduledPostsCallback implements Callback<ScheduledPostsCount> {
    final AnalyticsRepository.Callback<Integer> callback;

    ScheduledPostsCallback(AnalyticsRepository.Callback<Integer> callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<ScheduledPostsCount> call, Response<ScheduledPostsCount> response) {
        Integer scheduledCount = null;
        // When isSuccessful() is false, the body is not read and the caller gets null.
        if (!response.isSuccessful()) {
            this.callback.onResult(null);
            return;
        }
        // The body can be null on a successful but empty response, and the count itself is null
        // when the JSON lacks its key.
        ScheduledPostsCount postsCount = response.body();
        if (postsCount != null) {
            scheduledCount = postsCount.getCount();
        }
        this.callback.onResult(scheduledCount);
    }

    @Override
    public void onFailure(Call<ScheduledPostsCount> call, Throwable t) {
        // A network or conversion failure is reported as null, the same as an error status.
        call.cancel();
        this.callback.onResult(null);
    }
}
