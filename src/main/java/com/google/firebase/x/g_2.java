package com.google.firebase.x;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import com.google.firebase.FirebaseApp;
import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.firebase.heartbeatinfo.HeartBeatResult;
import com.google.firebase.inject.Provider;
import com.google.firebase.platforminfo.UserAgentPublisher;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import androidx.core.os.UserManagerCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Heartbeat controller; serves both the encoded payload (j_2) and the send check (k_2) from the
 * same storage.
 */
public class g_2 implements j_2, k_2 {

    /**
     * Names the worker thread so heartbeat work can be told apart in thread dumps.
     */
    private static final ThreadFactory f_4 = (runnable) -> new Thread(runnable, "heartbeat-information-executor");

    private final Context b;
    private final Executor e_4;
    private final Provider<l_2> a_4;
    private final Set<HeartBeatConsumer> d;
    private final Provider<UserAgentPublisher> c;

    private g_2(Context context,
                final String persistenceKey,
                Set<HeartBeatConsumer> heartbeatSources,
                Provider<UserAgentPublisher> userAgentProvider) {
        // Core 0, max 1 and an unbounded queue give at most one worker, so tasks run one at a
        // time; the thread ends after 30 idle seconds.
        this(() -> new l_2(context, persistenceKey),
                heartbeatSources,
                new ThreadPoolExecutor(/* corePoolSize= */ 0,
                        /* maxPoolSize= */ 1,
                        /* keepAliveTime= */ 30,
                        TimeUnit.SECONDS, new LinkedBlockingQueue<>(), f_4),
                userAgentProvider,
                context);
    }

    g_2(Provider<l_2> storageProvider,
        Set<HeartBeatConsumer> heartbeatSources,
        Executor executor,
        Provider<UserAgentPublisher> userAgentProvider,
        Context appContext) {
        this.a_4 = storageProvider;
        this.d = heartbeatSources;
        this.e_4 = executor;
        this.c = userAgentProvider;
        this.b = appContext;
    }

    /**
     * Registers this class under g_2, j_2 and k_2; each instance gets its storage key from the
     * FirebaseApp component's getPersistenceKey().
     */
    public static Component<g_2> c() {
        return Component.builder(g_2.class, j_2.class, k_2.class)
                .add(Dependency.required(Context.class))
                .add(Dependency.required(FirebaseApp.class))
                .add(Dependency.setOf(HeartBeatConsumer.class))
                .add(Dependency.requiredProvider(UserAgentPublisher.class))
                .factory(
                        container ->
                                new g_2(
                                        container.get(Context.class),
                                        container.get(FirebaseApp.class).getPersistenceKey(),
                                        container.setOf(HeartBeatConsumer.class),
                                        container.getProvider(UserAgentPublisher.class)))
                .build();
    }

    private String e() throws IOException, JSONException {
        synchronized (this) {
            final l_2 storage = a_4.get();
            final List<HeartBeatResult> records = storage.c();

            storage.b();
            final JSONArray heartbeats = new JSONArray();

            for (int i = 0; i < records.size(); i++) {
                final HeartBeatResult record = records.get(i);
                final JSONObject json = new JSONObject();
                json.put("agent", record.getUserAgent());
                json.put("dates", new JSONArray(record.getUsedDates()));
                heartbeats.put(json);
            }

            final JSONObject payload = new JSONObject();
            payload.put("heartbeats", heartbeats);
            payload.put("version", "2");

            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Gzip writes into the Base64 stream, so bytes are compressed first, then encoded
            // URL-safe with no padding or line breaks.
            try (Base64OutputStream base64Stream =
                         new Base64OutputStream(output, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                 final GZIPOutputStream gzipStream = new GZIPOutputStream(base64Stream)) {
                gzipStream.write(payload.toString().getBytes("UTF-8"));
            }

            // Read only after the try block closes both streams; the gzip trailer and last Base64
            // characters are flushed then.
            return output.toString("UTF-8");
        }
    }


    private Void h() {
        synchronized (this) {
            final l_2 storage = a_4.get();
            final long now = System.currentTimeMillis();

            // Store the heartbeat with the current user agent
            storage.k(now, c.get().getUserAgent());
        }

        return null;
    }

    @Override
    public Task<String> a() {

        // Return an empty payload when the context check fails
        if (!UserManagerCompat.isUserUnlocked(b)) {
            // When the check fails, callers get a completed task holding an empty string instead
            // of an error.
            return Tasks.forResult("");
        }


        return Tasks.call(e_4, () -> e());
    }

    @Override
    public synchronized k_2.a b(String userAgent) {
        final long now = System.currentTimeMillis();
        final l_2 storage = a_4.get();

        k_2.a result = k_2.a.NONE;

        // Only GLOBAL or NONE comes from here; it turns on storage.i for the current time.
        if (storage.i(now)) {
            storage.g();
            result = k_2.a.GLOBAL;
        }

        return result;
    }

    public Task<Void> k() {
        // With no heartbeat sources registered, nothing is stored and the task completes with
        // null.
        if (d.size() <= 0) {
            return Tasks.forResult(null);
        }

        if (!UserManagerCompat.isUserUnlocked(b)) {
            return Tasks.forResult(null);
        }


        return Tasks.call(e_4, () -> h());
    }

}
