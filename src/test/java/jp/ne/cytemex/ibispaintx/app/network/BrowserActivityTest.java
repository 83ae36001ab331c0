/*
 * Drives BrowserActivity and MemberSiteActivity under Robolectric and checks the URL and custom
 * header the embedded WebView is given, how the WebViewClient routes ordinary links and the close
 * scheme, and how the done button ends the screen. The member-site tests also answer the
 * push-notification dialog shown at launch, then check the confirmation flag, the notification
 * manager and the subscribed topics. Each test builds its own activity with
 * buildActivity(...).setup(), so creation, start and resume have all run before the first
 * assertion. The browser helper fills in the extras BrowserActivity reads.
 */
package jp.ne.cytemex.ibispaintx.app.network;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Set;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import jp.ne.cytemex.ibispaint.app.R;
import jp.ne.cytemex.ibispaintx.app.IbisPaintApplication;
import jp.ne.cytemex.ibispaintx.app.configuration.ConfigurationChunk;
import jp.ne.cytemex.ibispaintx.app.configuration.confirmation.ConfigurationKey;
import jp.ne.cytemex.ibispaintx.app.glwtk.IbisPaintActivity;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    @Test
    public void browserLoadsTheIntentUrlAndDoneFinishesOk() {
        // ShadowWebView records the last loadUrl call and its extra headers instead of fetching
        // anything, so the test compares those recorded values.
        BrowserActivity activity = browser(ApplicationUtil.getArtPageUrl("1"));
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.browser_web_view));
        assertEquals(ApplicationUtil.getArtPageUrl("1"), webView.getLastLoadedUrl());
        // The custom header must travel with the page load, keyed by ApplicationUtil's header
        // name.
        assertEquals(ApplicationUtil.getHttpRequestCustomHeaderValue(),
                webView.getLastAdditionalHttpHeaders().get(ApplicationUtil.getHttpRequestCustomHeaderName()));
        // Done must both finish the activity and set RESULT_OK, so a caller that used
        // startActivityForResult sees success.
        activity.findViewById(R.id.browser_done_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void closeUrlFinishesAndOtherLinksLoadInPlace() {
        BrowserActivity activity = browser("http://127.0.0.1/");
        WebView webView = activity.findViewById(R.id.browser_web_view);
        // The client is taken from the shadow so that URL decisions can be called directly,
        // without a real navigation.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // False means the WebView loads the link itself; an ordinary link neither is intercepted
        // nor closes the screen.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1/next"));
        assertFalse(activity.isFinishing());
        // an app-scheme URL without a host is no close URL
        client.shouldOverrideUrlLoading(webView, "ibispaintui:close");
        assertFalse(activity.isFinishing());
        // With a host, the close URL is consumed (true) and ends the activity with RESULT_OK, just
        // as the done button does.
        assertTrue(client.shouldOverrideUrlLoading(webView, "ibispaintui://close"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void memberSiteInLaunchModeAsksForPushThenLoadsAndDoneOpensPaint() {
        // LAUNCH_MODE marks the member site as opened at launch, which is the path that asks about
        // push notifications first.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemberSiteActivity.class).putExtra("LAUNCH_MODE", true);
        MemberSiteActivity activity = Robolectric.buildActivity(MemberSiteActivity.class, intent).setup().get();
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.browser_web_view));
        // The page load waits for the dialog's answer, so nothing has been loaded yet.
        assertNull(webView.getLastLoadedUrl());

        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive click posts its work to the main looper; idling runs it, and only after
        // that is the home page loaded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://ibispaint.jp/", webView.getLastLoadedUrl());
        // Agreeing clears the push confirmation, starts the FCM notification manager and
        // subscribes to exactly one topic.
        assertFalse(ConfigurationChunk.getInstance().isConfirmationRequired(ConfigurationKey.PushNotification));
        assertTrue(IbisPaintApplication.getApplication().getFcmNotificationManager().isStarted());
        assertEquals(Set.of("systemNewsAndroidEn"), FirebaseMessaging.getInstance().getSubscribedTopics());

        // In launch mode, done also starts IbisPaintActivity, which the shadow records as the next
        // started activity.
        activity.findViewById(R.id.browser_done_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(IbisPaintActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noToPushNotificationsLeavesTheNewsTopics() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemberSiteActivity.class).putExtra("LAUNCH_MODE", true);
        Robolectric.buildActivity(MemberSiteActivity.class, intent).setup();

        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // As above, the negative click's work runs only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        // Declining still starts the notification manager, but no topic is subscribed, so the set
        // is empty.
        assertTrue(IbisPaintApplication.getApplication().getFcmNotificationManager().isStarted());
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().isEmpty());
    }

    /**
     * Sets URL, AUTO_LOGIN and POPUP_MODE on the intent; setup() drives the activity to resumed,
     * so the page has already been loaded when this returns.
     */
    private static BrowserActivity browser(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
                .putExtra("URL", url).putExtra("AUTO_LOGIN", true).putExtra("POPUP_MODE", true);
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    }
}
