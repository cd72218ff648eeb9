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
        FirebaseApp.clearInstancesForTest();
        FirebaseApp app = FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1").setProjectId("project").setApiKey("key").build());
        ComponentRuntime.Builder builder = ComponentRuntime.builder(Runnable::run)
                .addComponent(Component.of(context, Context.class))
                .addComponent(Component.of(app, FirebaseApp.class))
                .addComponent(Component.of((UserAgentPublisher) () -> "agent/1", UserAgentPublisher.class))
                .addComponent(g_2.c());
        if (withConsumer) {
            builder.addComponent(Component.intoSet(new HeartBeatConsumer() { }, HeartBeatConsumer.class));
        }
        return builder.build();
    }

    private static <T> T result(Task<T> task) throws InterruptedException {
        for (int i = 0; i < 1000 && !task.isComplete(); i++) {
            Thread.sleep(10);
        }
        return task.getResult();
    }

    /** Undoes URL-safe base64, then gzip, and gives the heartbeats of the payload. */
    private static JSONArray heartbeats(String payload) throws Exception {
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
        g_2 controller = runtime.get(g_2.class);
        assertSame(controller, runtime.get(j_2.class));
        assertSame(controller, runtime.get(k_2.class));

        result(controller.k());
        JSONArray heartbeats = heartbeats(result(runtime.get(j_2.class).a()));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(1, heartbeats.length());
        assertEquals("agent/1", heartbeats.getJSONObject(0).getString("agent"));
        assertEquals("[\"" + format.format(new Date()) + "\"]",
                heartbeats.getJSONObject(0).getJSONArray("dates").toString());

        assertEquals(0, heartbeats(result(controller.a())).length());
    }

    @Test
    public void globalHeartbeatIsDueOncePerDay() {
        k_2 info = runtime(true).get(k_2.class);
        assertEquals(k_2.a.GLOBAL, info.b("agent/1"));
        assertEquals(k_2.a.NONE, info.b("agent/1"));
    }

    @Test
    public void lockedUserGetsEmptyPayloadAndStoresNothing() throws Exception {
        g_2 controller = runtime(true).get(g_2.class);
        shadowOf(context.getSystemService(UserManager.class)).setUserUnlocked(false);
        assertEquals("", result(controller.a()));
        result(controller.k());

        shadowOf(context.getSystemService(UserManager.class)).setUserUnlocked(true);
        assertEquals(0, heartbeats(result(controller.a())).length());
    }

    @Test
    public void withoutConsumersNothingIsStored() throws Exception {
        g_2 controller = runtime(false).get(g_2.class);
        result(controller.k());
        assertEquals(0, heartbeats(result(controller.a())).length());
    }
}
