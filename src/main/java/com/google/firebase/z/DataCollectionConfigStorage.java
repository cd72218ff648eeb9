/*
 * Holds the on/off flag for automatic data collection: a value stored in preferences overrides
 * manifest metadata, which overrides a default of true. The flag is read once in the constructor
 * and cached. setEnabled rewrites the stored value and the cache, and a change to the cache is
 * published as a DataCollectionDefaultChange event. Preferences come from device-protected storage
 * on API 24 and up.
 */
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
public class DataCollectionConfigStorage {

    private final SharedPreferences sharedPreferences;
    /**
     * Both the preferences file and the package manager lookup go through this context.
     */
    private final Context deviceProtectedContext;
    private final Publisher publisher;

    /**
     * Written in the constructor and otherwise only under the instance lock.
     */
    private boolean dataCollectionDefaultEnabled;

    public DataCollectionConfigStorage(Context context, String name, Publisher publisher) {
        this.deviceProtectedContext = directBootSafe(context);
        // One preferences file per name, e.g. name "x" gives "com.google.firebase.common.prefs:x".
        this.sharedPreferences =
                deviceProtectedContext.getSharedPreferences(
                        "com.google.firebase.common.prefs:" + name, Context.MODE_PRIVATE);
        this.publisher = publisher;
        // Cached flag; starts from the stored value, else manifest metadata, else true.
        this.dataCollectionDefaultEnabled = readAutoDataCollectionEnabled();
    }

    private static Context directBootSafe(Context context) {
        // Below API 24 the given context is used unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return context;
        } else {
            // Device-protected storage is readable during direct boot, before the user's first
            // unlock.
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
    private boolean readAutoDataCollectionEnabled() {
        // A stored value wins over the manifest; its default of true is never returned because
        // contains() is checked first.
        return sharedPreferences.contains("firebase_data_collection_default_enabled")
                ? sharedPreferences.getBoolean("firebase_data_collection_default_enabled", true)
                : readManifestDataCollectionEnabled();
    }

    /**
     * Gets the default data collection toggle in the Android Manifest metadata to determine if data
     * collection is enabled. If no value is found in the manifest metadata, data collection will be
     * enabled by default.
     *
     * @return {@code true} if data collection is enabled and {@code false} if it is disabled.
     */
    private boolean readManifestDataCollectionEnabled() {
        try {
            PackageManager pm = deviceProtectedContext.getPackageManager();
            if (pm != null) {
                ApplicationInfo applicationInfo =
                        pm.getApplicationInfo(deviceProtectedContext.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null
                        && applicationInfo.metaData != null
                        && applicationInfo.metaData.containsKey("firebase_data_collection_default_enabled")) {
                    // Bundle.getBoolean gives false when the value under the key isn't a boolean.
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
    private synchronized void updateDataCollectionDefaultEnabled(boolean newValue) {
        if (dataCollectionDefaultEnabled != newValue) {
            dataCollectionDefaultEnabled = newValue;
            // Publishing while holding the lock keeps events in the order the changes were made.
            publisher.publish(
                    new Event<>(
                            DataCollectionDefaultChange.class,
                            new DataCollectionDefaultChange(newValue)));
        }
    }

    /**
     * Reads only the cached flag, with no disk access.
     */
    public synchronized boolean isEnabled() {
        return dataCollectionDefaultEnabled;
    }

    /**
     * Null drops the stored override and falls back to the manifest; any other value is stored.
     * apply() writes in the background, but the cached flag updates at once.
     */
    public synchronized void setEnabled(Boolean enabled) {
        boolean newValue;
        // Example from the tests: with the manifest set to false, setEnabled(true) then
        // setEnabled(null) drops the stored true, and the flag returns to false, publishing two
        // events in all.
        if (enabled == null) {
            sharedPreferences.edit().remove("firebase_data_collection_default_enabled").apply();
            newValue = readManifestDataCollectionEnabled();
        } else {
            // enabled is non-null here, so this is simply its value.
            newValue = Boolean.TRUE.equals(enabled);
            sharedPreferences.edit().putBoolean("firebase_data_collection_default_enabled", newValue).apply();
        }
        // Publishes only if this differs from the cached flag.
        updateDataCollectionDefaultEnabled(newValue);
    }
}
