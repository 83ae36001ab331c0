// Stand-in for AppAuth's net.openid.appauth.connectivity.ConnectionBuilder (AppAuth is served only
// as an AAR): how the library opens its HTTP connections.
package net.openid.appauth.connectivity;

public interface ConnectionBuilder {
}
