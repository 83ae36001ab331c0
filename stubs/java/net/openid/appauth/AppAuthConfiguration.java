// Stand-in for AppAuth's net.openid.appauth.AppAuthConfiguration (AppAuth is served only as an
// AAR): which browsers may show the page and how connections are made; the stand-in uses neither.
package net.openid.appauth;

import net.openid.appauth.browser.BrowserMatcher;
import net.openid.appauth.connectivity.ConnectionBuilder;

public class AppAuthConfiguration {
    public static class Builder {
        public Builder setBrowserMatcher(BrowserMatcher browserMatcher) {
            return this;
        }

        public Builder setConnectionBuilder(ConnectionBuilder connectionBuilder) {
            return this;
        }

        public AppAuthConfiguration build() {
            return new AppAuthConfiguration();
        }
    }
}
