// Stand-in for the Facebook SDK's com.facebook.GraphRequest (the SDK is served only as AARs). Only
// the "me" request is made; the stand-in answers it on the main looper from the token and the
// current Profile, with Graph's own error codes for a missing (2500) or expired (190) token.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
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
     * The fields asked for in "fields" (id when none are), as far as they are known.
     */
    private JSONObject me() {
        Profile profile = Profile.getCurrentProfile();
        String name = profile != null && accessToken.getUserId().equals(profile.getId()) ? profile.getName() : null;
        JSONObject object = new JSONObject();
        try {
            for (String field : parameters.getString("fields", "id").split(",")) {
                if (field.equals("id")) {
                    object.put("id", accessToken.getUserId());
                } else if (field.equals("name")) {
                    object.putOpt("name", name);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
