/*
 * Feeds RemoteMessage data bundles to MessagingService and reads back what it posts through
 * Robolectric's notification manager shadow. Each known news type gives a notification, keyed by
 * its news id, whose tap intent opens MarketAuthenticationActivity with the message's extras.
 * FcmNotificationManager then turns such a tap into the page to open, and gives null for the same
 * intent a second time. The token test checks that the first token and each distinct refreshed
 * token reach the manager's listener, and that topic subscription follows the system news setting
 * and the language.
 */
package jp.ne.cytemex.ibispaintx.app.firebase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import app.notification.FcmNotificationManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jp.ne.cytemex.ibispaintx.app.IbisPaintApplication;
import jp.ne.cytemex.ibispaintx.app.market.MarketAuthenticationActivity;
import jp.ne.cytemex.ibispaintx.app.network.BrowserActivity;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;
import jp.ne.cytemex.ibispaintx.app.util.activity.ForegroundTargetActivity;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    private MessagingService service;
    private ShadowNotificationManager notifications;

    @Before
    public void createService() {
        service = Robolectric.buildService(MessagingService.class).create().get();
        notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void eachKnownNewsTypePostsItsNotificationAndOthersNone() {
        // Each row holds the news id, which is also used as the type, then the message type, the
        // expected title and the expected text.
        String[][] cases = {
            {"1", "", "User liked \"Art\"", "Tap to see it."},
            {"2", "", "New comment on \"Art\"", "Tap to see it."},
            {"4", "", "\"Art\" has been posted", "Tap to see it."},
            {"5", "", "User commented on \"Art\"", "Tap to see it."},
            {"6", "", "\"Art\" could not be posted", "An error occurred while posting. Please try again."},
            {"100", "", "News", "There is news from the developers."},
            {"101", "1", "News", "There is news from the developers."},
        };
        // Every row has its own id, so each notification stays and can be read back by id.
        for (String[] c : cases) {
            service.onMessageReceived(message(c[0], c[0], c[1], null));
            // The notification id is the news id parsed as an int, for example "100" becomes 100.
            Notification notification = notifications.getNotification(Integer.parseInt(c[0]));
            assertEquals(c[2], notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(c[3], notification.extras.getString(Notification.EXTRA_TEXT));
            // The PendingIntent's saved intent is what a tap would send.
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(MarketAuthenticationActivity.class.getName(), tap.getComponent().getClassName());
            assertEquals(c[0], tap.getStringExtra("news-type"));
            // The tap intent is marked so FcmNotificationManager can tell it apart from an
            // ordinary launch.
            assertTrue(FcmNotificationManager.isRemoteNotificationIntent(tap));
        }
        // Each notification keeps its own message for its tap.
        assertEquals("1", shadowOf(notifications.getNotification(1).contentIntent).getSavedIntent().getStringExtra("news-type"));
        // Type 3, type 1 with another device's uuid, and a bundle that holds only a news id each
        // post nothing, so the count stays at one per table row.
        service.onMessageReceived(message("7", "3", "", null));
        service.onMessageReceived(message("8", "1", "", "another-device"));
        Bundle untitled = new Bundle();
        untitled.putString("news-id", "9");
        service.onMessageReceived(new RemoteMessage(untitled));
        assertEquals(cases.length, notifications.size());
    }

    @Test
    public void tappedNotificationOpensItsPageOnce() {
        FcmNotificationManager manager = IbisPaintApplication.getApplication().getFcmNotificationManager();
        Activity activity = Robolectric.buildActivity(ForegroundTargetActivity.class).create().get();

        Intent art = tapIntent(message("1", "1", "", null), 1);
        // A like on art opens BrowserActivity on that art's page, here art a1, with automatic
        // login.
        Intent page = manager.handleLaunchIntent(activity, art);
        assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(ApplicationUtil.getArtPageUrl("a1"), page.getStringExtra("URL"));
        assertTrue(page.getBooleanExtra("AUTO_LOGIN", false));
        // Handing on the same intent again gives null, so one tap opens its page only once.
        assertNull(manager.handleLaunchIntent(activity, art));

        // The failed-post type 6 leads back to ForegroundTargetActivity instead of a page.
        Intent failed = manager.handleLaunchIntent(activity, tapIntent(message("6", "6", "", null), 6));
        assertEquals(ForegroundTargetActivity.class.getName(), failed.getComponent().getClassName());
        // Type 101 with message type 1 opens the private system news page.
        Intent news = manager.handleLaunchIntent(activity, tapIntent(message("2", "101", "1", null), 2));
        assertEquals(ApplicationUtil.getPrivateSystemNewsPageUrl(), news.getStringExtra("URL"));
    }

    @Test
    public void tokenReachesTheListenerAndTopicsFollowTheNewsSetting() {
        FcmNotificationManager manager = IbisPaintApplication.getApplication().getFcmNotificationManager();
        List<String> tokens = new ArrayList<>();
        manager.setTokenListener(tokens::add);
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        // The Japanese topic is subscribed first, so the check below shows it replaced by the
        // English one.
        messaging.subscribeToTopic("systemNewsAndroidJp");

        manager.startNotificationService(Robolectric.buildActivity(ForegroundTargetActivity.class).create().get());
        assertEquals(messaging.getToken().getResult(), tokens.get(0));
        // System news is on and the language is not Japanese.
        assertEquals(Set.of("systemNewsAndroidEn"), messaging.getSubscribedTopics());

        // The same token arrives twice; after the main looper runs the posted work it is recorded
        // only once.
        service.onNewToken("refreshed");
        service.onNewToken("refreshed");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(messaging.getToken().getResult(), "refreshed"), tokens);
    }

    private static RemoteMessage message(String newsId, String newsType, String messageType, String deviceUuid) {
        Bundle data = new Bundle();
        // Each message id is unique per news id.
        data.putString("google.message_id", "m" + newsId);
        data.putString("news-id", newsId);
        data.putString("news-type", newsType);
        data.putString("message-type", messageType);
        data.putString("device-uuid", deviceUuid);
        data.putString("art-id", "a1");
        data.putString("art-name", "Art");
        data.putString("user-name", "User");
        data.putString("news-title", "News");
        return new RemoteMessage(data);
    }

    /**
     * Posts the message and returns its tap intent, and newsId must match the id the notification
     * is posted under.
     */
    private Intent tapIntent(RemoteMessage message, int newsId) {
        service.onMessageReceived(message);
        return shadowOf(notifications.getNotification(newsId).contentIntent).getSavedIntent();
    }
}
