// Stand-in for Firebase Remote Config's value (see FirebaseRemoteConfig).
package com.google.firebase.remoteconfig;

/**
 * Firebase's value also converts to long, double and byte array; this one does not.
 */
public class FirebaseRemoteConfigValue {
    private final String value;
    private final int source;

    FirebaseRemoteConfigValue(String value, int source) {
        this.value = value;
        this.source = source;
    }

    public String asString() {
        return value;
    }

    /** "true"/"1"/"yes"/"y"/"on" and their false counterparts, case-insensitive; else IllegalArgumentException. */
    public boolean asBoolean() {
        String lower = value.toLowerCase(java.util.Locale.ROOT);
        if (lower.matches("1|true|t|yes|y|on")) {
            return true;
        }
        if (lower.matches("0|false|f|no|n|off|")) {
            return false;
        }
        throw new IllegalArgumentException("[Value: " + value + "] cannot be converted to a boolean.");
    }

    public int getSource() {
        return source;
    }
}
