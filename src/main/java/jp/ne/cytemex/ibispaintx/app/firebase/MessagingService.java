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
        DebugLog.logInfo("MessagingService", " From: " + message.N());
        DebugLog.logInfo("MessagingService", " To: " + message.S());
        DebugLog.logInfo("MessagingService", " MessageType: " + message.P());
        DebugLog.logInfo("MessagingService", " SentTime: " + message.R());
        DebugLog.logInfo("MessagingService", " CollapseKey: " + message.L());
        DebugLog.logInfo("MessagingService", " Data: " + message.M());
        final RemoteMessage.b_2 notification = message.Q();
        // The notification is null when the message has no notification payload. The log labels
        // that case as sent from ibisPaint.
        if (notification != null) {
            DebugLog.logInfo("MessagingService", " Notification: (Sent from Firebase)");
            DebugLog.logInfo("MessagingService", "  Title: " + notification.h());
            DebugLog.logInfo("MessagingService", "  TitleLocKey: " + notification.i());
            DebugLog.logInfo("MessagingService", "  Body: " + notification.a());
            DebugLog.logInfo("MessagingService", "  BodyLocKey: " + notification.b());
            DebugLog.logInfo("MessagingService", "  Icon: " + notification.c());
            DebugLog.logInfo("MessagingService", "  Sound: " + notification.f());
            DebugLog.logInfo("MessagingService", "  Color: " + notification.f());
            DebugLog.logInfo("MessagingService", "  Tag: " + notification.g());
            DebugLog.logInfo("MessagingService", "  Link: " + notification.d());
        } else {
            DebugLog.logInfo("MessagingService", " Notification: null (Sent from ibisPaint)");
        }
        IbisPaintApplication.getApplication().getAppHelper().handleRemoteMessage(message);
    }

    @Override
    public void onNewToken(final String token) {
        // A null token is logged and never registered.
        if (token == null) {
            DebugLog.logError("MessagingService", "[onNewToken] token is null");
            return;
        }
        
        DebugLog.logDebug("MessagingService", "[onNewToken] new token = " + token);
        
        // FirebaseMessagingService callbacks do not run on the main thread, so registration is
        // posted to the main looper.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                DebugLog.logDebug("MessagingService", "onTokenRefresh: Run registerDeviceToken on main thread.");
                IbisPaintApplication.getApplication().getAppHelper().registerDeviceToken(token);
            }
        });
    }

    @Override
    public void onMessageSent(final String msgId) {
        DebugLog.logDebug("MessagingService", "onMessageSent: msgId: " + msgId);
    }

    @Override
    public void onSendError(final String msgId, final Exception exception) {
        // A send failure is only logged. Nothing is retried here.
        DebugLog.logErrorThrowable("MessagingService", "onSendError: msgId: " + msgId, exception);
    }
}
