/*
 * Checks TutorialActivity's greeting page: the URL built from the service URL and the language,
 * the custom header, and the switch between WebView and connection-error frame. The test feeds
 * error callbacks to the WebViewClient itself, and the frame appears once the page finishes. The
 * reload button brings the WebView back on the next page start. When offline, nothing loads at
 * creation, and reload loads the page once a network is active.
 */
package jp.ne.cytemex.ibispaintx.app.tutorial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import jp.ne.cytemex.ibispaint.app.R;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void opensGreetingPageAndShowsErrorFrameUntilReload() {
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.tutorial_web_view);
        String page = page();
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        assertEquals(ApplicationUtil.getHttpRequestCustomHeaderValue(),
                shadowOf(webView).getLastAdditionalHttpHeaders().get(ApplicationUtil.getHttpRequestCustomHeaderName()));

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The callbacks are called in WebView's order: start, error, finish; the frame is checked
        // only after finish.
        client.onPageStarted(webView, page, null);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "ERR_NAME_NOT_RESOLVED", page);
        client.onPageFinished(webView, page);
        View errorFrame = activity.findViewById(R.id.tutorial_connection_error_frame);
        assertEquals(View.VISIBLE, errorFrame.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        // The description carries the error text passed to onReceivedError.
        assertTrue(errorText(activity).contains("ERR_NAME_NOT_RESOLVED"));

        activity.findViewById(R.id.tutorial_reload_button).performClick();
        // Reload alone does not switch views here; the WebView returns when the next onPageStarted
        // arrives.
        client.onPageStarted(webView, page, null);
        assertEquals(View.GONE, errorFrame.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void offlineShowsErrorFrameAndReloadLoadsOnceOnline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline; it is set before the activity is built because
        // connectivity is checked during creation.
        shadowOf(manager).setActiveNetworkInfo(null);
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.tutorial_web_view);
        assertNull(shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tutorial_connection_error_frame).getVisibility());
        assertEquals(activity.getString(R.string.Browser_Error_Connection_Offline), errorText(activity));

        // A connected Wi-Fi network, so the reload's connectivity check passes and the page is
        // loaded.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.findViewById(R.id.tutorial_reload_button).performClick();
        assertEquals(page(), shadowOf(webView).getLastLoadedUrl());
    }

    private static String page() {
        // Must match the URL the activity builds, including the language parameter.
        return ApplicationUtil.getServiceUrl() + "greeting/index.jsp?lang=" + ApplicationUtil.getLanguage();
    }

    private static String errorText(TutorialActivity activity) {
        return ((TextView) activity.findViewById(R.id.tutorial_connection_error_description_text_view)).getText().toString();
    }
}
