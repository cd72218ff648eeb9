package com.google.firebase.x;

/**
 * Interface that provides heartbeat payload (encoded to base64) for all currently active heartbeat
 * information for the app as needed.
 */
public interface HeartBeatController {

    /** Returns the heartbeat payload */
    com.google.android.gms.tasks.Task<String> getHeartBeatsHeader();

}
