/*
 * Robolectric tests that build the controller through a component runtime. They check that a
 * stored heartbeat comes back once in the decoded header, that the global check fires once per
 * day, and that a locked user or an empty consumer set stores nothing. Controller tasks run on the
 * controller's own worker thread, so every task is awaited through result().
 */
package com.google.firebase.x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.UserManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The component runtime builds the controller, as FirebaseApp's own runtime would. */
    private ComponentRuntime runtime(boolean withConsumer) {
        // Clearing earlier instances lets initializeApp create the default app again in each test.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp app = FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1").setProjectId("project").setApiKey("key").build());
        // Runnable::run makes the runtime's executor work run inline on the test thread.
        ComponentRuntime.Builder builder = ComponentRuntime.builder(Runnable::run)
                .addComponent(Component.of(context, Context.class))
                .addComponent(Component.of(app, FirebaseApp.class))
                .addComponent(Component.of((UserAgentPublisher) () -> "agent/1", UserAgentPublisher.class))
                .addComponent(DefaultHeartBeatController.component());
        if (withConsumer) {
            // An empty consumer is enough, since the controller only checks whether the set is
            // empty.
            builder.addComponent(Component.intoSet(new HeartBeatConsumer() { }, HeartBeatConsumer.class));
        }
        return builder.build();
    }

    private static <T> T result(Task<T> task) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about 10 seconds; getResult then throws if the task is
        // still running or has failed.
        for (int i = 0; i < 1000 && !task.isComplete(); i++) {
            Thread.sleep(10);
        }
        return task.getResult();
    }

    /** Undoes URL-safe base64, then gzip, and gives the heartbeats of the payload. */
    private static JSONArray heartbeats(String payload) throws Exception {
        // Java's URL decoder accepts the missing padding, and gzip is undone after Base64, the
        // reverse of the controller's order.
        try (GZIPInputStream input = new GZIPInputStream(
                new ByteArrayInputStream(Base64.getUrlDecoder().decode(payload)))) {
            JSONObject json = new JSONObject(new String(input.readAllBytes(), "UTF-8"));
            assertEquals("2", json.getString("version"));
            return json.getJSONArray("heartbeats");
        }
    }

    @Test
    public void storedHeartbeatIsSentOnceInThePayload() throws Exception {
        ComponentRuntime runtime = runtime(true);
        DefaultHeartBeatController controller = runtime.get(DefaultHeartBeatController.class);
        // One controller instance serves all three registered interfaces.
        assertSame(controller, runtime.get(HeartBeatController.class));
        assertSame(controller, runtime.get(HeartBeatInfo.class));

        // Waits for the store; the header read is queued after it on the same worker in any case.
        result(controller.registerHeartBeat());
        JSONArray heartbeats =
                heartbeats(result(runtime.get(HeartBeatController.class).getHeartBeatsHeader()));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(1, heartbeats.length());
        assertEquals("agent/1", heartbeats.getJSONObject(0).getString("agent"));
        // The expected date is formatted the way the storage formats it, as UTC yyyy-MM-dd.
        assertEquals("[\"" + format.format(new Date()) + "\"]",
                heartbeats.getJSONObject(0).getJSONArray("dates").toString());

        // The first header read deleted the record, so a second read decodes to an empty list.
        assertEquals(0, heartbeats(result(controller.getHeartBeatsHeader())).length());
    }

    @Test
    public void globalHeartbeatIsDueOncePerDay() {
        HeartBeatInfo info = runtime(true).get(HeartBeatInfo.class);
        assertEquals(HeartBeatInfo.HeartBeat.GLOBAL, info.getHeartBeatCode("agent/1"));
        // The first check recorded today's date, so the second on the same day gives NONE.
        assertEquals(HeartBeatInfo.HeartBeat.NONE, info.getHeartBeatCode("agent/1"));
    }

    @Test
    public void lockedUserGetsEmptyPayloadAndStoresNothing() throws Exception {
        DefaultHeartBeatController controller = runtime(true).get(DefaultHeartBeatController.class);
        // With the shadow user locked, both controller methods take their early return.
        shadowOf(context.getSystemService(UserManager.class)).setUserUnlocked(false);
        // A locked user gets the empty string, not an encoded empty payload.
        assertEquals("", result(controller.getHeartBeatsHeader()));
        result(controller.registerHeartBeat());

        shadowOf(context.getSystemService(UserManager.class)).setUserUnlocked(true);
        // After unlocking, the header decodes to no entries, showing that the locked registration
        // stored nothing.
        assertEquals(0, heartbeats(result(controller.getHeartBeatsHeader())).length());
    }

    @Test
    public void withoutConsumersNothingIsStored() throws Exception {
        DefaultHeartBeatController controller = runtime(false).get(DefaultHeartBeatController.class);
        result(controller.registerHeartBeat());
        // No consumer is registered, so the registration returns before storing.
        assertEquals(0, heartbeats(result(controller.getHeartBeatsHeader())).length());
    }
}
