// Stand-in for the Facebook SDK's com.facebook.FacebookAuthorizationException (the SDK is served
// only as AARs): a login that the Facebook dialog refused.
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
