// Stand-in for AppAuth's net.openid.appauth.connectivity.DefaultConnectionBuilder (AppAuth is
// served only as an AAR): the library's default, plain HTTPS connections.
package net.openid.appauth.connectivity;

public final class DefaultConnectionBuilder implements ConnectionBuilder {
    public static final DefaultConnectionBuilder INSTANCE = new DefaultConnectionBuilder();

    private DefaultConnectionBuilder() {
    }
}
