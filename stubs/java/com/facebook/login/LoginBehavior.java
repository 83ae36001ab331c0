// Stand-in for the Facebook SDK's com.facebook.login.LoginBehavior (the SDK is served only as
// AARs): how the login dialog is shown; the stand-in always uses the web dialog.
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK
}
