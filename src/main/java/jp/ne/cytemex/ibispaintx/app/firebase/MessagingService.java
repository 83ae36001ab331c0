/*
 * Receives Firebase Cloud Messaging callbacks for the app. Each incoming message has its metadata
 * and any notification payload written to the info log, then the whole message is passed to the
 * application's FCM notification manager. A new registration token is handed to that manager on
 * the main thread, while send results are only logged.
 */
package jp.ne.cytemex.ibispaintx.app.firebase;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.diagnostics.DebugLog;

import jp.ne.cytemex.ibispaintx.app.IbisPaintApplication;

public class MessagingService extends FirebaseMessagingService {
    
    @Override
    public void onMessageReceived(final RemoteMessage message) {
        DebugLog.logInfo("MessagingService", "onMessageReceived: Received message:");
        DebugLog.logInfo("MessagingService", " From: " + message.getFrom());
        DebugLog.logInfo("MessagingService", " To: " + message.getTo());
        DebugLog.logInfo("MessagingService", " MessageType: " + message.getMessageType());
        DebugLog.logInfo("MessagingService", " SentTime: " + message.getSentTime());
        DebugLog.logInfo("MessagingService", " CollapseKey: " + message.getCollapseKey());
        DebugLog.logInfo("MessagingService", " Data: " + message.getData());
        // A message without a notification payload carries only data; it is logged as such and
        // still forwarded below.
        final RemoteMessage.Notification notification = message.getNotification();
        if (notification != null) {
            DebugLog.logInfo("MessagingService", " Notification: (Sent from Firebase)");
            DebugLog.logInfo("MessagingService", "  Title: " + notification.getTitle());
            DebugLog.logInfo("MessagingService", "  TitleLocKey: " + notification.getTitleLocalizationKey());
            DebugLog.logInfo("MessagingService", "  Body: " + notification.getBody());
            DebugLog.logInfo("MessagingService", "  BodyLocKey: " + notification.getBodyLocalizationKey());
            DebugLog.logInfo("MessagingService", "  Icon: " + notification.getIcon());
            DebugLog.logInfo("MessagingService", "  Sound: " + notification.getSound());
            DebugLog.logInfo("MessagingService", "  Color: " + notification.getSound());
            DebugLog.logInfo("MessagingService", "  Tag: " + notification.getTag());
            DebugLog.logInfo("MessagingService", "  Link: " + notification.getLink());
        } else {
            DebugLog.logInfo("MessagingService", " Notification: null (Sent from ibisPaint)");
        }
        IbisPaintApplication.getApplication().getFcmNotificationManager().handleFcmMessage(message);
    }

    @Override
    public void onNewToken(final String token) {
        // A null token stops here, so the manager never receives one.
        if (token == null) {
            DebugLog.logError("MessagingService", "[onNewToken] token is null");
            return;
        }
        
        DebugLog.logDebug("MessagingService", "[onNewToken] new token = " + token);
        
        // Posting through a main-looper Handler makes updateFcmToken run on the main thread
        // whatever thread invokes onNewToken.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                DebugLog.logDebug("MessagingService", "onTokenRefresh: Run registerDeviceToken on main thread.");
                IbisPaintApplication.getApplication().getFcmNotificationManager().updateFcmToken(token);
            }
        });
    }

    @Override
    public void onMessageSent(final String msgId) {
        // Upstream send results are only logged; nothing is retried or forwarded.
        DebugLog.logDebug("MessagingService", "onMessageSent: msgId: " + msgId);
    }

    @Override
    public void onSendError(final String msgId, final Exception exception) {
        DebugLog.logErrorThrowable("MessagingService", "onSendError: msgId: " + msgId, exception);
    }
}
