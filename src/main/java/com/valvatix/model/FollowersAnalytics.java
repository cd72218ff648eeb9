/*
 * Gson target for the followers response. FollowersCallback sums its dailyDifference list into one
 * follower change.
 */
package com.valvatix.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public final class FollowersAnalytics {
    @SerializedName("dailyDifference")
    private ArrayList<Integer> dailyDifference;

    public final ArrayList<Integer> getDailyDifference() {
        return this.dailyDifference;
    }
}
