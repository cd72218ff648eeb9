/*
 * Gson target holding the scheduled posts count, null when the key is absent.
 */
package com.valvatix.model;

import com.google.gson.annotations.SerializedName;

public final class ScheduledPostsCount {
    @SerializedName("currentlyScheduledPostsCount")
    private Integer count;

    public final Integer getCount() {
        return this.count;
    }
}
