/*
 * Fetches two per-user counts asynchronously over HTTP: a follower change and a scheduled-post
 * count. Each fetch builds a fresh Retrofit client for the given base URL and creates the
 * ApiService from it. It then enqueues the call with an adapter that turns the response into an
 * Integer or null for the caller's Callback.
 */
package com.valvatix.api;

import com.valvatix.model.FollowersAnalytics;
import com.valvatix.model.ScheduledPostsCount;

import retrofit2.Call;
import retrofit2.Retrofit;

public final class AnalyticsRepository {
    public final void fetchFollowersCount(String baseUrl, String userId, Callback<Integer> callback) {
        Retrofit retrofit = RetrofitClient.companion.createRetrofit(baseUrl);
        ApiService apiService = null;
        if (retrofit != null) {
            apiService = retrofit.create(ApiService.class);
        }
        if (apiService != null) {
            Call<FollowersAnalytics> call = apiService.getFollowersAnalytics(userId);
            if (call != null) {
                call.enqueue(new FollowersCallback(callback));
            }
        }
    }

    public final void fetchScheduledPostsCount(String baseUrl, String userId, Callback<Integer> callback) {
        Retrofit retrofit = RetrofitClient.companion.createRetrofit(baseUrl);
        ApiService apiService = null;
        if (retrofit != null) {
            apiService = retrofit.create(ApiService.class);
        }
        if (apiService != null) {
            Call<ScheduledPostsCount> call = apiService.getScheduledPostsCount(userId);
            if (call != null) {
                call.enqueue(new ScheduledPostsCallback(callback));
            }
        }
    }

    /**
     * Receives the fetched count, where null stands for a transport failure, a non-success status
     * or a missing value.
     */
    public interface Callback<T> {
        void onResult(T result);
    }
}
