// Stand-in for AppAuth's net.openid.appauth.AuthorizationServiceConfiguration (AppAuth is served
// only as an AAR): the endpoints of an OAuth server; the stand-in reaches only the page.
package net.openid.appauth;

import android.net.Uri;

public class AuthorizationServiceConfiguration {
    final Uri authorizationEndpoint;

    public AuthorizationServiceConfiguration(Uri authorizationEndpoint, Uri tokenEndpoint, Uri registrationEndpoint) {
        this.authorizationEndpoint = authorizationEndpoint;
    }
}
