/*
 * Declares two GET endpoints. Retrofit fills each {userId} segment from the argument and resolves
 * the path against the base URL.
 */
package com.valvatix.api;

import com.valvatix.model.FollowersAnalytics;
import com.valvatix.model.ScheduledPostsCount;

import retrofit2.http.GET;

import retrofit2.Call;
import retrofit2.http.Path;

public interface ApiService {
    @GET("getCurrentlyScheduledPostsCount/{userId}")
    Call<ScheduledPostsCount> getScheduledPostsCount(@Path("userId") String userId);

    @GET("analytics/getFollowersAnalytics/{userId}/1")
    Call<FollowersAnalytics> getFollowersAnalytics(@Path("userId") String userId);
}
