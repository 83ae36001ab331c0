// Stand-in for AppAuth's net.openid.appauth.browser.VersionedBrowserMatcher (AppAuth is served
// only as an AAR): Chrome or Samsung Internet, as a custom tab or as a plain browser.
package net.openid.appauth.browser;

public class VersionedBrowserMatcher implements BrowserMatcher {
    public static final VersionedBrowserMatcher CHROME_CUSTOM_TAB = new VersionedBrowserMatcher();
    public static final VersionedBrowserMatcher CHROME_BROWSER = new VersionedBrowserMatcher();
    public static final VersionedBrowserMatcher SAMSUNG_CUSTOM_TAB = new VersionedBrowserMatcher();
    public static final VersionedBrowserMatcher SAMSUNG_BROWSER = new VersionedBrowserMatcher();

    private VersionedBrowserMatcher() {
    }
}
