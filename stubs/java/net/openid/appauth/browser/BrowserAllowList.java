// Stand-in for AppAuth's net.openid.appauth.browser.BrowserAllowList (AppAuth is served only as an
// AAR): allows the browsers any of its matchers allows.
package net.openid.appauth.browser;

public class BrowserAllowList implements BrowserMatcher {
    public BrowserAllowList(BrowserMatcher... matchers) {
    }
}
