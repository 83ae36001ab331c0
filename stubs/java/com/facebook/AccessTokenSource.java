// Stand-in for the Facebook SDK's com.facebook.AccessTokenSource (the SDK is served only as AARs):
// where a token came from.
package com.facebook;

public enum AccessTokenSource {
    WEB_VIEW
}
