/*
 * Keeps, in one SharedPreferences file per persistence key, a set of UTC day strings for each user
 * agent plus a single string for the day of the last global heartbeat. Every method is
 * synchronized on the instance and writes with commit(), so a change is on disk when the method
 * returns.
 */
package com.google.firebase.x;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.heartbeatinfo.HeartBeatResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Heartbeat storage: the UTC dates on which each user agent sent a heartbeat, and the date of the
 * last global heartbeat, in SharedPreferences named from the persistence key.
 */
class HeartBeatInfoStorage {
    /** Holds the last global heartbeat date; every other key is a user agent. */
    private static final String GLOBAL_KEY = "fire-global";

    private final SharedPreferences preferences;

    HeartBeatInfoStorage(Context context, String persistenceKey) {
        // The key is appended to a fixed prefix, so different keys get separate files.
        this.preferences = context.getSharedPreferences(
                "FirebaseHeartBeat" + persistenceKey, Context.MODE_PRIVATE);
    }

    /**
     * Two times within the same UTC day give the same yyyy-MM-dd string whatever the device time
     * zone. A new formatter each call avoids sharing SimpleDateFormat, which isn't thread-safe.
     */
    private static String formatDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** Records the date of millis under the user agent, once per date. */
    synchronized void storeHeartBeat(long millis, String userAgent) {
        // Copies the stored set before adding to it, since a set returned by getStringSet must not
        // be modified.
        Set<String> dates = new HashSet<>(preferences.getStringSet(userAgent, new HashSet<>()));
        // add returns false when the day is already present, so a second call on the same day
        // writes nothing.
        if (dates.add(formatDate(millis))) {
            preferences.edit().putStringSet(userAgent, dates).commit();
        }
    }

    /** Every user agent that has dates, with its dates in order. */
    synchronized List<HeartBeatResult> getAllHeartBeats() {
        List<HeartBeatResult> results = new ArrayList<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // The global date is a String, so this check skips it; empty sets are skipped too.
            if (entry.getValue() instanceof Set && !((Set<?>) entry.getValue()).isEmpty()) {
                @SuppressWarnings("unchecked")
                Set<String> dates = (Set<String>) entry.getValue();
                // TreeSet sorts the strings, and yyyy-MM-dd sorts lexically in date order.
                results.add(HeartBeatResult.create(entry.getKey(), new ArrayList<>(new TreeSet<>(dates))));
            }
        }
        return results;
    }

    /** Deletes the stored heartbeats of every user agent; the global date stays. */
    synchronized void deleteAllHeartBeats() {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : preferences.getAll().keySet()) {
            if (!GLOBAL_KEY.equals(key)) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    /** Whether the date of millis differs from the date of the last global heartbeat. */
    synchronized boolean shouldSendGlobalHeartBeat(long millis) {
        // With no global date stored, getString gives null and the answer is true, so the first
        // check ever says to send.
        return !formatDate(millis).equals(preferences.getString(GLOBAL_KEY, null));
    }

    /** Records today as the date of the last global heartbeat. */
    synchronized void updateGlobalHeartBeat() {
        preferences.edit().putString(GLOBAL_KEY, formatDate(System.currentTimeMillis())).commit();
    }
}
