// Stand-in for AppAuth's net.openid.appauth.AuthorizationException (AppAuth is served only as an
// AAR): an error of the flow, identified by type and code, carried in an intent extra as JSON.
package net.openid.appauth;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationException extends Exception {
    static final String EXTRA_EXCEPTION = "net.openid.appauth.AuthorizationException";

    public final int type;
    public final int code;
    public final String error;

    AuthorizationException(int type, int code, String error) {
        super(error);
        this.type = type;
        this.code = code;
        this.error = error;
    }

    /**
     * Null when the intent carries no exception or an unreadable one.
     */
    public static AuthorizationException fromIntent(Intent data) {
        String json = data.getStringExtra(EXTRA_EXCEPTION);
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            return new AuthorizationException(object.getInt("type"), object.getInt("code"), object.optString("error", null));
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AuthorizationException)) {
            return false;
        }
        AuthorizationException other = (AuthorizationException) obj;
        return type == other.type && code == other.code;
    }

    @Override
    public int hashCode() {
        return type * 31 + code;
    }

    public static final class GeneralErrors {
        public static final AuthorizationException USER_CANCELED_AUTH_FLOW = new AuthorizationException(0, 1, "User cancelled flow");
        public static final AuthorizationException PROGRAM_CANCELED_AUTH_FLOW = new AuthorizationException(0, 2, "Flow cancelled programmatically");
        public static final AuthorizationException NETWORK_ERROR = new AuthorizationException(0, 3, "Network error");
    }

    public static final class AuthorizationRequestErrors {
        public static final AuthorizationException ACCESS_DENIED = new AuthorizationException(1, 1002, "access_denied");
    }

    public static final class TokenRequestErrors {
        public static final AuthorizationException INVALID_GRANT = new AuthorizationException(2, 2002, "invalid_grant");
    }
}
