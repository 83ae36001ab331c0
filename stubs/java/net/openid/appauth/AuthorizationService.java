// Stand-in for AppAuth's net.openid.appauth.AuthorizationService (AppAuth is served only as an
// AAR). The authorization page opens in a browser as the real one does; no token endpoint is
// reachable from the stand-in, so every token request ends in NETWORK_ERROR on the main looper.
package net.openid.appauth;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class AuthorizationService {
    private final Context context;

    public AuthorizationService(Context context, AppAuthConfiguration configuration) {
        this.context = context;
    }

    public void performAuthorizationRequest(AuthorizationRequest request, PendingIntent completedIntent, PendingIntent canceledIntent) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, request.toUri()));
    }

    public void performTokenRequest(TokenRequest request, final TokenResponseCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onTokenRequestCompleted(null, AuthorizationException.GeneralErrors.NETWORK_ERROR);
            }
        });
    }

    public void dispose() {
    }

    public interface TokenResponseCallback {
        void onTokenRequestCompleted(TokenResponse response, AuthorizationException ex);
    }
}
