package com.google.firebase.z;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.events.Event;
import com.google.firebase.events.Publisher;

/**
 * Helper class that wraps the logic for determining if Data Collection is enabled in the common
 * Firebase SDK.
 */
public class a {

    private final SharedPreferences b;
    private final Context a_4;
    private final Publisher c;

    private boolean d;

    public a(Context context, String name, Publisher publisher) {
        this.a_4 = a(context);
        // One preferences file per name, e.g. name "x" gives "com.google.firebase.common.prefs:x".
        this.b =
                a_4.getSharedPreferences(
                        "com.google.firebase.common.prefs:" + name, Context.MODE_PRIVATE);
        this.c = publisher;
        // Cached flag; starts from the stored value, else manifest metadata, else true.
        this.d = c();
    }

    private static Context a(Context context) {
        // Below API 24 the given context is used unchanged.
        if (Build.VERSION.SDK_INT < 24) {
            return context;
        } else {
            return androidx.core.content.ContextCompat.createDeviceProtectedStorageContext(
                    context);
        }
    }

    /**
     * Gets the persisted data collection toggle from the storage to determine if data collection is
     * enabled. If no persisted data toggle has been found, then it will read the enabled state from
     * Android Manifest metadata. If no value is found in the manifest metadata, data collection will
     * be enabled by default.
     *
     * @return {@code true} if data collection is enabled and {@code false} if it is disabled.
     */
    private boolean c() {
        // A stored value wins over the manifest; its default of true is never returned because
        // contains() is checked first.
        return b.contains("firebase_data_collection_default_enabled")
                ? b.getBoolean("firebase_data_collection_default_enabled", true)
                : d();
    }

    /**
     * Gets the default data collection toggle in the Android Manifest metadata to determine if data
     * collection is enabled. If no value is found in the manifest metadata, data collection will be
     * enabled by default.
     *
     * @return {@code true} if data collection is enabled and {@code false} if it is disabled.
     */
    private boolean d() {
        try {
            PackageManager pm = a_4.getPackageManager();
            if (pm != null) {
                ApplicationInfo applicationInfo =
                        pm.getApplicationInfo(a_4.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null
                        && applicationInfo.metaData != null
                        && applicationInfo.metaData.containsKey("firebase_data_collection_default_enabled")) {
                    return applicationInfo.metaData.getBoolean("firebase_data_collection_default_enabled");
                }
            }
        } catch (PackageManager.NameNotFoundException unused) {
            // Never to be called since we are getting the current package's info.
        }
        // No package manager, no metadata or no key all mean enabled.
        return true;
    }

    /**
     * Publishes only on a real change, so setting the same value twice sends one event.
     */
    private synchronized void f(boolean newValue) {
        if (d != newValue) {
            d = newValue;
            c.publish(
                    new Event<>(
                            DataCollectionDefaultChange.class,
                            new DataCollectionDefaultChange(newValue)));
        }
    }

    public synchronized boolean b() {
        return d;
    }

    /**
     * Null drops the stored override and falls back to the manifest; any other value is stored.
     * apply() writes in the background, but the cached flag updates at once.
     */
    public synchronized void e(Boolean enabled) {
        boolean newValue;
        if (enabled == null) {
            b.edit().remove("firebase_data_collection_default_enabled").apply();
            newValue = d();
        } else {
            newValue = Boolean.TRUE.equals(enabled);
            b.edit().putBoolean("firebase_data_collection_default_enabled", newValue).apply();
        }
        f(newValue);
    }
}
