/*
 * Declares the check that reports whether a heartbeat is due, along with the enum of outcomes,
 * each carrying a fixed integer code.
 */
package com.google.firebase.x;

/**
 * Interface that checks against currently stored heartbeat data and determines whether or not to send
 * heartbeat.
 */
public interface HeartBeatInfo {

    /**
     * Returns if heartbeat is required to be sent.
     *
     * @param userAgent The user agent
     * @return A {@code HeartBeat} indicates whether or not heartbeat is required
     */
    HeartBeat getHeartBeatCode(String userAgent);

    /**
     * Heartbeat status for the check
     */
    public enum HeartBeat {

        /**
         * Codes from getCode(); COMBINED's 3 equals SDK's 1 plus GLOBAL's 2.
         */
        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);

        private final int code;

        private HeartBeat(int code) {
            this.code = code;
        }

        /**
         * Returns the code fixed in the constructor, independent of declaration order.
         */
        public int getCode() {
            return code;
        }
    }
}
