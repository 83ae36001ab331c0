// Stand-in for the Facebook SDK's com.facebook.FacebookSdk (the SDK is served only as AARs): there
// is nothing to start.
package com.facebook;

public final class FacebookSdk {
    public static void fullyInitialize() {
    }
}
