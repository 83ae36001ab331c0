// Stand-in for AppAuth's net.openid.appauth.AuthState (AppAuth is served only as an AAR): the
// tokens of one authorization, kept as JSON, refreshed through AuthorizationService when the
// access token is missing or expires within a minute.
package net.openid.appauth;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthState {
    private static final long EXPIRY_TIME_TOLERANCE_MS = 60000;

    private String accessToken;
    private Long accessTokenExpirationTime;
    private String idToken;
    private String refreshToken;

    private AuthState() {
    }

    public AuthState(AuthorizationResponse authResponse, TokenResponse tokenResponse, AuthorizationException authException) {
        if (tokenResponse != null) {
            update(tokenResponse);
        }
    }

    private void update(TokenResponse tokenResponse) {
        accessToken = tokenResponse.accessToken;
        accessTokenExpirationTime = tokenResponse.accessTokenExpirationTime;
        idToken = tokenResponse.idToken;
        if (tokenResponse.refreshToken != null) {
            refreshToken = tokenResponse.refreshToken;
        }
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Long getAccessTokenExpirationTime() {
        return accessTokenExpirationTime;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String jsonSerializeString() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("accessToken", accessToken);
            json.putOpt("accessTokenExpirationTime", accessTokenExpirationTime);
            json.putOpt("idToken", idToken);
            json.putOpt("refreshToken", refreshToken);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    public static AuthState jsonDeserialize(String jsonStr) throws JSONException {
        JSONObject json = new JSONObject(jsonStr);
        AuthState state = new AuthState();
        state.accessToken = json.optString("accessToken", null);
        state.accessTokenExpirationTime = json.has("accessTokenExpirationTime") ? json.getLong("accessTokenExpirationTime") : null;
        state.idToken = json.optString("idToken", null);
        state.refreshToken = json.optString("refreshToken", null);
        return state;
    }

    public void performActionWithFreshTokens(AuthorizationService service, final AuthStateAction action) {
        if (accessToken != null && accessTokenExpirationTime != null
                && accessTokenExpirationTime > System.currentTimeMillis() + EXPIRY_TIME_TOLERANCE_MS) {
            action.execute(accessToken, idToken, null);
            return;
        }
        service.performTokenRequest(new TokenRequest(null, refreshToken), new AuthorizationService.TokenResponseCallback() {
            @Override
            public void onTokenRequestCompleted(TokenResponse response, AuthorizationException ex) {
                if (response != null) {
                    update(response);
                }
                action.execute(accessToken, idToken, ex);
            }
        });
    }

    public interface AuthStateAction {
        void execute(String accessToken, String idToken, AuthorizationException ex);
    }
}
