// Stand-in for AppAuth's net.openid.appauth.browser.BrowserMatcher (AppAuth is served only as an
// AAR): a rule that picks the browsers allowed to show the authorization page.
package net.openid.appauth.browser;

public interface BrowserMatcher {
}
