// Stand-in for the Facebook SDK's com.facebook.GraphRequest (the SDK is served only as AARs). Only
// the "me" request for id and name is made; the stand-in answers it on the main looper from the
// token, with Graph's own error codes for a missing (2500) or expired (190) token.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (accessToken == null) {
                    callback.onCompleted(null, new GraphResponse(new FacebookRequestError(2500, "OAuthException", "An active access token must be used to query information about the current user.")));
                } else if (accessToken.isExpired()) {
                    callback.onCompleted(null, new GraphResponse(new FacebookRequestError(190, "OAuthException", "Error validating access token: Session has expired.")));
                } else {
                    callback.onCompleted(me(), new GraphResponse(null));
                }
            }
        });
    }

    /**
     * The name is left out when the login gave none.
     */
    private JSONObject me() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", accessToken.getUserId());
            object.putOpt("name", accessToken.name);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
