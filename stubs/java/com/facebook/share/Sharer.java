// Stand-in for the Facebook SDK's com.facebook.share.Sharer (the SDK is served only as AARs).
package com.facebook.share;

public interface Sharer {
    class Result {
    }
}
