/*
 * Checks that a stored value wins over manifest metadata, which wins over the default of true, and
 * that a change event is published only when the flag really changes. events::add serves as the
 * publisher, collecting each event.
 */
package com.google.firebase.z;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.events.Event;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataCollectionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Event<?>> events = new ArrayList<>();

    private DataCollectionConfigStorage setting() {
        return new DataCollectionConfigStorage(context, "app", events::add);
    }

    @Test
    public void enabledByDefault() {
        assertTrue(setting().isEnabled());
    }

    @Test
    public void storedValueIsKeptAndPublishedOnlyOnChange() {
        DataCollectionConfigStorage setting = setting();
        setting.setEnabled(false);
        // Setting the same value again publishes nothing, so only one event follows.
        setting.setEnabled(false);
        assertFalse(setting.isEnabled());
        // A new instance reads the stored false from the same preferences file named "app".
        assertFalse(setting().isEnabled());
        assertEquals(1, events.size());
        assertEquals(DataCollectionDefaultChange.class, events.get(0).getType());
        assertFalse(((DataCollectionDefaultChange) events.get(0).getPayload()).enabled);
    }

    @Test
    public void manifestMetaDataRulesWhenNothingIsStored() {
        Bundle metaData = new Bundle();
        metaData.putBoolean("firebase_data_collection_default_enabled", false);
        // The metadata is set before the storage is built, because the constructor reads it once.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
        DataCollectionConfigStorage setting = setting();
        assertFalse(setting.isEnabled());
        setting.setEnabled(true);
        assertTrue(setting.isEnabled());
        setting.setEnabled(null);
        assertFalse(setting.isEnabled());
        // Two events: false to true, then true back to the manifest's false.
        assertEquals(2, events.size());
    }
}
