package com.google.firebase.x;

/**
 * Interface that provides heartbeat payload (encoded to base64) for all currently active heartbeat
 * information for the app as needed.
 */
public interface j_2 {

    /** Returns the heartbeat payload */
    f.b.a.b.j.i_2<String> a();

}
