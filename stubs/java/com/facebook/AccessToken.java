// Stand-in for the Facebook SDK's com.facebook.AccessToken (the SDK is served only as AARs): the
// token a login gives, and the SDK's current one. It also carries the user's name from the login,
// which the stand-in Graph "me" request answers with.
package com.facebook;

import java.util.Date;
import java.util.Set;

public final class AccessToken {
    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final Set<String> declinedPermissions;
    private final Date expires;
    final String name;

    public AccessToken(String token, String userId, Set<String> declinedPermissions, Date expires, String name) {
        this.token = token;
        this.userId = userId;
        this.declinedPermissions = declinedPermissions;
        this.expires = expires;
        this.name = name;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getDeclinedPermissions() {
        return declinedPermissions;
    }

    public Date getExpires() {
        return expires;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
