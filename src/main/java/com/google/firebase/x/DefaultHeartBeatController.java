/*
 * Records the UTC days on which each user agent was active and hands them out once, as a
 * gzip-compressed, URL-safe Base64 JSON header. Separately, it decides once per UTC day whether a
 * global heartbeat is due. registerHeartBeat and getHeartBeatsHeader both return early while the
 * user is locked, then queue their work on a one-thread executor, so stores and reads run in the
 * order they were submitted. Reading the header deletes what it read, so a stored day is sent at
 * most once. getHeartBeatCode runs on the caller's thread, touches only the global date, and
 * shares the controller's lock with the queued work.
 */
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
 * Heartbeat controller; serves both the encoded payload (HeartBeatController) and the send check
 * (HeartBeatInfo) from the same storage.
 */
public class DefaultHeartBeatController implements HeartBeatController, HeartBeatInfo {

    /**
     * Names the worker thread so heartbeat work can be told apart in thread dumps.
     */
    private static final ThreadFactory THREAD_FACTORY = (runnable) -> new Thread(runnable, "heartbeat-information-executor");

    /**
     * Used only for the user-unlocked check before any storage work.
     */
    private final Context applicationContext;
    private final Executor backgroundExecutor;
    /**
     * Called on every operation. With the private constructor, each get() builds a new
     * HeartBeatInfoStorage over the same preferences file, so the storage's own synchronized
     * methods don't serialize callers; the controller's lock does.
     */
    private final Provider<HeartBeatInfoStorage> storageProvider;
    /**
     * Only its size is read: an empty set makes registerHeartBeat store nothing.
     */
    private final Set<HeartBeatConsumer> consumers;
    /**
     * Resolved only when a heartbeat is stored, so each heartbeat is filed under the user agent
     * current at that moment.
     */
    private final Provider<UserAgentPublisher> userAgentProvider;

    /**
     * Used by component(). Storage is built lazily from the persistence key, so no preferences
     * file is opened until a heartbeat is stored or read.
     */
    private DefaultHeartBeatController(Context context,
                final String persistenceKey,
                Set<HeartBeatConsumer> heartbeatSources,
                Provider<UserAgentPublisher> userAgentProvider) {
        // Core 0, max 1 and an unbounded queue give at most one worker, so tasks run one at a
        // time; the thread ends after 30 idle seconds.
        this(() -> new HeartBeatInfoStorage(context, persistenceKey),
                heartbeatSources,
                new ThreadPoolExecutor(/* corePoolSize= */ 0,
                        /* maxPoolSize= */ 1,
                        /* keepAliveTime= */ 30,
                        TimeUnit.SECONDS, new LinkedBlockingQueue<>(), THREAD_FACTORY),
                userAgentProvider,
                context);
    }

    /**
     * Takes every collaborator as given; the private constructor supplies its own executor and
     * storage provider here.
     */
    DefaultHeartBeatController(Provider<HeartBeatInfoStorage> storageProvider,
        Set<HeartBeatConsumer> heartbeatSources,
        Executor executor,
        Provider<UserAgentPublisher> userAgentProvider,
        Context appContext) {
        this.storageProvider = storageProvider;
        this.consumers = heartbeatSources;
        this.backgroundExecutor = executor;
        this.userAgentProvider = userAgentProvider;
        this.applicationContext = appContext;
    }

    /**
     * Registers this class under DefaultHeartBeatController, HeartBeatController and HeartBeatInfo;
     * each instance gets its storage key from the FirebaseApp component's getPersistenceKey().
     */
    public static Component<DefaultHeartBeatController> component() {
        // setOf resolves to an empty set when no HeartBeatConsumer is registered, which is the
        // case registerHeartBeat returns early on.
        return Component.builder(DefaultHeartBeatController.class, HeartBeatController.class, HeartBeatInfo.class)
                .add(Dependency.required(Context.class))
                .add(Dependency.required(FirebaseApp.class))
                .add(Dependency.setOf(HeartBeatConsumer.class))
                .add(Dependency.requiredProvider(UserAgentPublisher.class))
                .factory(
                        container ->
                                new DefaultHeartBeatController(
                                        container.get(Context.class),
                                        container.get(FirebaseApp.class).getPersistenceKey(),
                                        container.setOf(HeartBeatConsumer.class),
                                        container.getProvider(UserAgentPublisher.class)))
                .build();
    }

    private String getHeartBeatsPayload() throws IOException, JSONException {
        // Holding the lock from read through delete keeps a store from landing in between, where
        // it would be deleted without ever being read.
        synchronized (this) {
            final HeartBeatInfoStorage storage = storageProvider.get();
            final List<HeartBeatResult> records = storage.getAllHeartBeats();

            // The records are already in the list, so they are still encoded below; a later call
            // sees only heartbeats stored after this delete.
            storage.deleteAllHeartBeats();
            final JSONArray heartbeats = new JSONArray();

            // Builds one object per user agent. With nothing stored, the array is empty and the
            // result is still an encoded payload, not an empty string.
            for (int i = 0; i < records.size(); i++) {
                final HeartBeatResult record = records.get(i);
                final JSONObject json = new JSONObject();
                json.put("agent", record.getUserAgent());
                // Example element: {"agent":"agent/1","dates":["yyyy-MM-dd", ...]}, with the dates
                // already sorted by the storage.
                json.put("dates", new JSONArray(record.getUsedDates()));
                heartbeats.put(json);
            }

            final JSONObject payload = new JSONObject();
            payload.put("heartbeats", heartbeats);
            // The version is written as the string "2", not as a number.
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


    /**
     * Returns Void so it fits the Callable that Tasks.call expects; the value is always null.
     */
    private Void storeHeartBeat() {
        synchronized (this) {
            final HeartBeatInfoStorage storage = storageProvider.get();
            // The storage keeps only the UTC day of this time, so several registrations on one day
            // leave one entry.
            final long now = System.currentTimeMillis();

            // Store the heartbeat with the current user agent
            storage.storeHeartBeat(now, userAgentProvider.get().getUserAgent());
        }

        return null;
    }

    @Override
    public Task<String> getHeartBeatsHeader() {

        // Return an empty payload when the context check fails
        if (!UserManagerCompat.isUserUnlocked(applicationContext)) {
            // When the check fails, callers get a completed task holding an empty string instead
            // of an error.
            return Tasks.forResult("");
        }


        // Runs on the background executor; an IOException or JSONException from building the
        // payload fails the returned task.
        return Tasks.call(backgroundExecutor, () -> getHeartBeatsPayload());
    }

    /**
     * The synchronized method locks the same object as the synchronized blocks above, so this
     * check never interleaves with a store or a read.
     */
    @Override
    public synchronized HeartBeatInfo.HeartBeat getHeartBeatCode(String userAgent) {
        final long now = System.currentTimeMillis();
        final HeartBeatInfoStorage storage = storageProvider.get();

        // Stays NONE when today's UTC date is already recorded as the last global heartbeat.
        HeartBeatInfo.HeartBeat result = HeartBeatInfo.HeartBeat.NONE;

        // Only GLOBAL or NONE comes from here; it turns on storage.shouldSendGlobalHeartBeat for the
        // current time.
        if (storage.shouldSendGlobalHeartBeat(now)) {
            // Recording today's date makes the next check on the same UTC day return NONE: in the
            // tests, a first call gives GLOBAL and a second gives NONE.
            storage.updateGlobalHeartBeat();
            result = HeartBeatInfo.HeartBeat.GLOBAL;
        }

        return result;
    }

    public Task<Void> registerHeartBeat() {
        // With no heartbeat sources registered, nothing is stored and the task completes with
        // null.
        if (consumers.size() <= 0) {
            return Tasks.forResult(null);
        }

        // While the user is locked, nothing is stored and the task still succeeds with null.
        if (!UserManagerCompat.isUserUnlocked(applicationContext)) {
            return Tasks.forResult(null);
        }


        // Queued behind any earlier header read or store on the single worker.
        return Tasks.call(backgroundExecutor, () -> storeHeartBeat());
    }

}
