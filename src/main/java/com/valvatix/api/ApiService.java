package com.valvatix.api;

import com.valvatix.model.FollowersAnalytics;
import com.valvatix.model.ScheduledPostsCount;

import l.y.f_2;

import retrofit2.Call;
import retrofit2.http.Path;

public interface ApiService {
    /**
     * The path has no leading slash, so it resolves under the base URL's path. Retrofit
     * percent-encodes the userId value by default.
     */
    @f_2("getCurrentlyScheduledPostsCount/{userId}")
    Call<ScheduledPostsCount> getScheduledPostsCount(@Path("userId") String userId);

    /**
     * The trailing "/1" is fixed and is not a parameter.
     */
    @f_2("analytics/getFollowersAnalytics/{userId}/1")
    Call<FollowersAnalytics> getFollowersAnalytics(@Path("userId") String userId);
}
