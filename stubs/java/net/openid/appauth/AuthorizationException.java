// Stand-in for AppAuth's net.openid.appauth.AuthorizationException (AppAuth is served only as an
// AAR): an error of the flow, one shared instance per kind.
package net.openid.appauth;

import android.content.Intent;

public class AuthorizationException extends Exception {
    AuthorizationException(String error) {
        super(error);
    }

    /**
     * Always null: the stand-in's authorization page never hands an exception back.
     */
    public static AuthorizationException fromIntent(Intent data) {
        return null;
    }

    public static final class GeneralErrors {
        public static final AuthorizationException USER_CANCELED_AUTH_FLOW = new AuthorizationException("User cancelled flow");
        public static final AuthorizationException PROGRAM_CANCELED_AUTH_FLOW = new AuthorizationException("Flow cancelled programmatically");
        public static final AuthorizationException NETWORK_ERROR = new AuthorizationException("Network error");
    }

    public static final class AuthorizationRequestErrors {
        public static final AuthorizationException ACCESS_DENIED = new AuthorizationException("access_denied");
    }

    public static final class TokenRequestErrors {
        public static final AuthorizationException INVALID_GRANT = new AuthorizationException("invalid_grant");
    }
}
