/*
 * Thin wrapper over the Android WebView CookieManager singleton for reading, writing and clearing
 * cookies, with checks for null or empty arguments.
 */
package jp.ne.cytemex.ibispaintx.app.jni;

import android.webkit.CookieManager;

import app.diagnostics.DebugLog;

public class WebViewCookieManager {
	public String getCookie(String url) {
		if (url == null || url.length() <= 0) {
			// 通常あり得ないが……
			DebugLog.logWarning("WebViewCookieManager", "getCookie: Parameter url cannot be a null or empty.");
			// A bad url gives an empty string. The CookieManager call below can still return null
			// when no cookie is stored.
			return "";
		}
		return CookieManager.getInstance().getCookie(url);
	}
	
	public void setCookie(String url, String cookie) {
		// An empty cookie string is accepted; only a null cookie is rejected.
		if (url == null || url.length() <= 0 || cookie == null) {
			// 通常あり得ないが……
			DebugLog.logWarning("WebViewCookieManager", "setCookie: Parameter url/cookie cannot be a null or empty.");
			return;
		}
		CookieManager.getInstance().setCookie(url, cookie);
	}
	
	// Cookieを全削除
	@SuppressWarnings("deprecation")
	public void removeCookiesAll() {
		CookieManager.getInstance().removeAllCookie();
	}

}//end class WebViewCookieManager
