// Stand-in for Firebase Remote Config's throttled-fetch exception (see FirebaseRemoteConfig).
package com.google.firebase.remoteconfig;

/**
 * Extends plain Exception; Firebase's version descends from FirebaseRemoteConfigException.
 */
public class FirebaseRemoteConfigFetchThrottledException extends Exception {
    private final long throttleEndTimeMillis;

    public FirebaseRemoteConfigFetchThrottledException(long throttleEndTimeMillis) {
        super("Fetch was throttled.");
        this.throttleEndTimeMillis = throttleEndTimeMillis;
    }

    public long getThrottleEndTimeMillis() {
        return throttleEndTimeMillis;
    }
}
