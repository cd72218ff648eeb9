package com.google.firebase.x;

/**
 * Interface that checks against currently stored heartbeat data and determines whether or not to send
 * heartbeat.
 */
public interface k_2 {

    /**
     * Returns if heartbeat is required to be sent.
     *
     * @param userAgent The user agent
     * @return A {@code a} indicates whether or not heartbeat is required
     */
    a b(String userAgent);

    /**
     * Heartbeat status for the check
     */
    public enum a {

        /**
         * Codes from c(); COMBINED's 3 equals SDK's 1 plus GLOBAL's 2.
         */
        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);

        private final int f;

        private a(int code) {
            this.f = code;
        }

        public int c() {
            return f;
        }
    }
}
