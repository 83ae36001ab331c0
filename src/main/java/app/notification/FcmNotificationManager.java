/*
 * Turns Firebase Cloud Messaging data into Android notifications, and turns the taps on them into
 * launch intents for the app's screens. An incoming message goes through handleFcmMessage, then
 * dispatchNewsMessage, then one per-type handler, which posts a notification through
 * showNotification. That notification's PendingIntent carries the message fields as extras. When
 * the app is later opened from the notification, handleLaunchIntent reads those extras back and
 * dispatches again with appStartedFromNotification set. The handlers then return a BrowserActivity
 * or ForegroundTargetActivity intent instead of posting. startNotificationService must run first,
 * because configureFirebaseTopics refuses to act until the started flag is set.
 */
package app.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import app.diagnostics.DebugLog;
import app.diagnostics.EventLogger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.ne.cytemex.ibispaint.app.R;
import jp.ne.cytemex.ibispaintx.app.configuration.ConfigurationChunk;
import jp.ne.cytemex.ibispaintx.app.jni.StringResource;
import jp.ne.cytemex.ibispaintx.app.market.MarketAuthenticationActivity;
import jp.ne.cytemex.ibispaintx.app.network.BrowserActivity;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;
import jp.ne.cytemex.ibispaintx.app.util.PlayServicesUtil;
import jp.ne.cytemex.ibispaintx.app.util.activity.ForegroundTargetActivity;

/**
 * Holds the per-instance state for one app context: the last known FCM token, an optional token
 * listener, the started flag and the set of launch-intent IDs already dispatched.
 */
public class FcmNotificationManager {

	/**
	 * Written as the "from" extra of every locally built notification intent, and matched by
	 * isRemoteNotificationIntent, so taps on our own notifications are recognised as
	 * remote-notification launches.
	 */
	private static final String SENDER_ID = "YOUR_FCM_SENDER_ID";
	/**
	 * The single channel ID used both when creating the Android O+ channel and when building each
	 * notification, so the two must stay identical.
	 */
	private static final String CHANNEL_ID_0 = "CHANNEL_ID_0";

	private Context context;
	private FcmTokenListener tokenListener;
	private String fcmToken;
	private boolean started;
	/**
	 * Keys of launch intents already dispatched by handleLaunchIntent; it only grows for the life
	 * of this instance, so a re-delivered intent with the same key is ignored.
	 */
	private Set<String> handledIds;


	public FcmNotificationManager(Context context) {
		this.context = context;
		tokenListener = null;
		fcmToken = null;
		started = false;
		handledIds = new HashSet<String>();
	}


	/**
	 * On Android O and later, sound, lights and vibration are configured on the channel rather
	 * than per notification. The name and description come from StringResource. Below O the method
	 * does nothing, and showNotification sets the equivalent options on the builder instead.
	 */
	private void createNotificationChannel() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			StringResource sr = StringResource.getInstance();
			CharSequence name = sr.getText("RemoteNotification_Channel_Name");
			String description = sr.getText("RemoteNotification_Channel_Description");
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID_0, name, importance);
			mChannel.setDescription(description);

			AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
					.setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
					.build();
			// Uses the same app-resource sound URI that showNotification applies on pre-O devices,
			// so both code paths play the same sound.
			mChannel.setSound(getDefaultSoundUri(), audioAttributes);

			mChannel.enableLights(true);
			mChannel.enableVibration(true);

			// The platform accepts repeated calls with the same channel ID, which is why both
			// showNotification and configureFirebaseTopics call this method freely.
			notificationManager.createNotificationChannel(mChannel);
		}
	}


	/**
	 * Packs the message fields into string extras under the same keys that handleLaunchIntent
	 * reads back. Numeric fields are stored with putString so that getString returns them later.
	 * Optional strings are added only when non-empty, so a missing artId yields no "art-id" key
	 * rather than an empty value.
	 */
	private Bundle buildMessageExtras(String messageId, int newsId, int newsType, String artId, String artName, String userId, String serviceId, String userName, long newsDate) {
		Bundle messageExtras = new Bundle();
		// Without this "from" entry, isRemoteNotificationIntent would reject the tap intent, and
		// handleLaunchIntent would return null.
		messageExtras.putString("from", SENDER_ID);
		if(messageId != null && messageId.length() > 0) messageExtras.putString("google.message_id", messageId);
		// Stores the local device UUID. handleLaunchIntent only logs this value and does not
		// compare it.
		messageExtras.putString("device-uuid", ConfigurationChunk.getInstance().getDeviceUUID());
		messageExtras.putString("news-id", String.valueOf(newsId));
		messageExtras.putString("news-type", String.valueOf(newsType));
		if(artId != null && artId.length() > 0) messageExtras.putString("art-id", artId);
		if(artName != null && artName.length() > 0) messageExtras.putString("art-name", artName);
		if(userId != null && userId.length() > 0) messageExtras.putString("user-id", userId);
		if(serviceId != null && serviceId.length() > 0) messageExtras.putString("service-id", serviceId);
		if(userName != null && userName.length() > 0) messageExtras.putString("user-name", userName);
		messageExtras.putString("news-date", String.valueOf(newsDate));
		return messageExtras;
	}


	/**
	 * Posts one notification under ID newsId, whose tap opens MarketAuthenticationActivity with
	 * messageExtras attached. Because both the notify ID and the PendingIntent request code are
	 * newsId, a second message with the same newsId replaces the first notification and its
	 * extras. For example, two like messages that both arrive with newsId 0 share one slot.
	 */
	private void showNotification(int newsId, String title, String text, long newsDate, Bundle messageExtras) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Uri soundUri = getDefaultSoundUri();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel();
		}

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID_0);

		// Before Android O there is no channel, so vibration, lights and sound must be set on each
		// notification here.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
			notificationBuilder.setSound(soundUri, AudioManager.STREAM_NOTIFICATION);
		}

		Bitmap largeImage = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
		notificationBuilder.setColor(context.getResources().getColor(R.color.notification_icon_color_accent));
		notificationBuilder.setLargeIcon(largeImage);

		notificationBuilder.setSmallIcon(R.drawable.ic_notification);
		notificationBuilder.setContentTitle(title);
		notificationBuilder.setContentText(text);

		// A newsDate of 0 means no date was parsed, so the builder keeps its default timestamp.
		if(newsDate != 0) {
			notificationBuilder.setWhen(newsDate);
		}

		notificationBuilder.setAutoCancel(true);

		// The flag and the copied extras are what handleLaunchIntent later inspects when this
		// activity is started from the tap.
		Intent notifIntent = new Intent(context, MarketAuthenticationActivity.class);
		notifIntent.putExtra("APPLICATION_LAUNCH_FROM_NOTIFICATION", true);
		notifIntent.putExtras(messageExtras);

		notifIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		// FLAG_UPDATE_CURRENT makes a reused request code carry the newest extras. FLAG_IMMUTABLE
		// is required for PendingIntents on recent Android versions.
		PendingIntent pendingNotifIntent = PendingIntent.getActivity(context, newsId, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		notificationBuilder.setContentIntent(pendingNotifIntent);

		Notification notification = notificationBuilder.build();
		notificationManager.notify(newsId, notification);
	}


	/**
	 * Handles news type 5. With appStartedFromNotification it returns a BrowserActivity intent to
	 * the art's page with auto-login. Otherwise it posts a notification whose title has the art
	 * and user names substituted into the placeholders, and returns null. A non-empty artId is
	 * required in both modes; artName and userName are required only for posting.
	 */
	private Intent handleArtArtistCommentNewsMessage(String messageId, int newsId, String artId, String artName, String userId, String serviceId, String userName, long newsDate, boolean appStartedFromNotification) {
		if(artId == null || artId.length() <= 0) {
			DebugLog.logWarning("NotificationManager", "handleArtArtistCommentNewsMessage: Parameter artId can't be a null and empty.");
			return null;
		}

		if(appStartedFromNotification) {
			Intent intent = new Intent(context, BrowserActivity.class);
			intent.putExtra("AUTO_LOGIN", true);
			intent.putExtra("URL", ApplicationUtil.getArtPageUrl(artId));
			return intent;
		}else {
			// The names are checked only here because the launch path builds its URL from artId
			// alone.
			if(artName == null || artName.length() <= 0 || userName == null || userName.length() <= 0) {
				DebugLog.logWarning("NotificationManager", "handleArtArtistCommentNewsMessage: Parameter(s) can't be a null and empty.");
				return null;
			}

			// The literal 5 becomes "news-type" in the extras, which routes the later tap back to
			// this same handler through dispatchNewsMessage.
			Bundle messageExtras = buildMessageExtras(messageId, newsId, 5/*artArtistComment*/, artId, artName, userId, serviceId, userName, newsDate);

			Resources resources = this.context.getResources();
			String title = resources.getString(R.string.remote_notification_art_artist_comment_title).replace("###ART_NAME###", artName).replace("###USER_NAME###", userName);
			String text = resources.getString(R.string.remote_notification_general_text);
			showNotification(newsId, title, text, newsDate, messageExtras);

			return null;
		}
	}


	/**
	 * Handles news type 1 with the same two-mode logic as the artist-comment handler, differing
	 * only in the title resource and the stored news type.
	 */
	private Intent handleArtLikeNewsMessage(String messageId, int newsId, String artId, String artName, String userId, String serviceId, String userName, long newsDate, boolean appStartedFromNotification) {
		if(artId == null || artId.length() <= 0) {
			DebugLog.logWarning("NotificationManager", "handleArtLikeNewsMessage: Parameter artId can't be a null and empty.");
			return null;
		}

		if(appStartedFromNotification) {
			Intent intent = new Intent(context, BrowserActivity.class);
			intent.putExtra("AUTO_LOGIN", true);
			intent.putExtra("URL", ApplicationUtil.getArtPageUrl(artId));
			return intent;
		}else {
			if(artName == null || artName.length() <= 0 || userName == null || userName.length() <= 0) {
				DebugLog.logWarning("NotificationManager", "handleArtLikeNewsMessage: Parameter(s) can't be a null and empty.");
				return null;
			}

			Bundle messageExtras = buildMessageExtras(messageId, newsId, 1/*artLike*/, artId, artName, userId, serviceId, userName, newsDate);

			Resources resources = this.context.getResources();
			String title = resources.getString(R.string.remote_notification_art_like_title).replace("###ART_NAME###", artName).replace("###USER_NAME###", userName);
			String text = resources.getString(R.string.remote_notification_general_text);
			showNotification(newsId, title, text, newsDate, messageExtras);

			return null;
		}
	}


	/**
	 * Handles news type 2. The notification title needs only artName, so the user fields are
	 * passed as null and left out of the extras.
	 */
	private Intent handleCommentNewsMessage(String messageId, int newsId, String artId, String artName, long newsDate, boolean appStartedFromNotification) {
		if(artId == null || artId.length() <= 0) {
			DebugLog.logWarning("NotificationManager", "handleCommentNewsMessage: Parameter artId can't be a null and empty.");
			return null;
		}

		if(appStartedFromNotification) {
			Intent intent = new Intent(context, BrowserActivity.class);
			intent.putExtra("AUTO_LOGIN", true);
			intent.putExtra("URL", ApplicationUtil.getArtPageUrl(artId));
			return intent;
		}else {
			if(artName == null || artName.length() <= 0) {
				DebugLog.logWarning("NotificationManager", "handleCommentNewsMessage: Parameter artName can't be a null and empty.");
				return null;
			}

			Bundle messageExtras = buildMessageExtras(messageId, newsId, 2/*comment*/, artId, artName, null, null, null, newsDate);

			Resources resources = this.context.getResources();
			String title = resources.getString(R.string.remote_notification_comment_title).replace("###ART_NAME###", artName);
			String text = resources.getString(R.string.remote_notification_general_text);
			showNotification(newsId, title, text, newsDate, messageExtras);

			return null;
		}
	}


	/**
	 * Shared entry for both the receive path and the launch path. newsId and newsType must parse
	 * as ints or nothing happens. A missing messageType defaults to 0, while a malformed one
	 * aborts. A malformed newsDate only falls back to 0. For example, newsType "1" with newsId
	 * "17" goes to handleArtLikeNewsMessage with newsId 17. Unknown types such as 3 return null
	 * without any log.
	 */
	private Intent dispatchNewsMessage(String messageId, String newsIdString, String newsTypeString, String messageTypeString, String artId, String artName, String userId, String serviceId, String userName, String errorDetail, String title, String newsDateString, String pageUrl, boolean appStartedFromNotification) {
		if(newsIdString == null || newsIdString.length() <= 0 || newsTypeString == null || newsTypeString.length() <= 0) {
			DebugLog.logWarning("NotificationManager", "handleMessage: newsId and/or newsType is/are null or empty.");
			return null;
		}

		int newsId;
		try {
			newsId = Integer.parseInt(newsIdString);
		}catch(NumberFormatException e) {
			DebugLog.logErrorThrowable("NotificationManager", "handleMessage: NewsID is invalid.", e);
			return null;
		}

		int newsType;
		try {
			newsType = Integer.parseInt(newsTypeString);
		}catch(NumberFormatException e) {
			DebugLog.logErrorThrowable("NotificationManager", "handleMessage: NewsType is invalid.", e);
			return null;
		}

		// Unlike newsId and newsType, messageType is optional. 0 is the default that
		// handleSystemNewsMessage treats as a general news article.
		int messageType = 0;
		if(messageTypeString != null && messageTypeString.length() > 0) {
			try {
				messageType = Integer.parseInt(messageTypeString);
			}catch(NumberFormatException e) {
				DebugLog.logErrorThrowable("NotificationManager", "handleMessage: MessageType is invalid.", e);
				return null;
			}
		}

		long newsDate = 0;
		if(newsDateString != null && newsDateString.length() > 0) {
			try {
				newsDate = Long.parseLong(newsDateString);
			}catch(NumberFormatException e) {
				DebugLog.logErrorThrowable("NotificationManager", "handleMessage: NewsDate is invalid.", e);
				// A bad date is not fatal: 0 makes showNotification skip setWhen.
				newsDate = 0;
			}
		}

		switch(newsType) {
		case 1/*ART_LIKE*/:
			return handleArtLikeNewsMessage(messageId, newsId, artId, artName, userId, serviceId, userName, newsDate, appStartedFromNotification);
		case 2/*COMMENT*/:
			return handleCommentNewsMessage(messageId, newsId, artId, artName, newsDate, appStartedFromNotification);
		case 4/*PUBLISH_SUCCESS*/:
			return handlePublishSuccessNewsMessage(messageId, newsId, artId, artName, newsDate, appStartedFromNotification);
		case 6/*PUBLISH_FAIL*/:
			return handlePublishFailNewsMessage(messageId, newsId, artId, artName, errorDetail, newsDate, appStartedFromNotification);
		case 5/*ART_ARTIST_COMMENT*/:
			return handleArtArtistCommentNewsMessage(messageId, newsId, artId, artName, userId, serviceId, userName, newsDate, appStartedFromNotification);
		// Types 100 and 101 are both system news. The distinction that matters downstream comes
		// from messageType, not from these two values.
		case 100:
		case 101:
			return handleSystemNewsMessage(messageId, newsId, messageType, title, newsDate, pageUrl, appStartedFromNotification);
		default:
			{
				return null;
			}
		}
	}


	/**
	 * Handles news type 6. Tapping the notification only brings the app forward through
	 * ForegroundTargetActivity, with no URL. When posting, errorDetail selects the body text.
	 * errorDetail is not put into the extras because the launch path never uses it.
	 */
	private Intent handlePublishFailNewsMessage(String messageId, int newsId, String artId, String artName, String errorDetail, long newsDate, boolean appStartedFromNotification) {
		if(artId == null || artId.length() <= 0) {
			DebugLog.logWarning("NotificationManager", "handlePublishFailNewsMessage: Parameter artId can't be a null and empty.");
			return null;
		}

		if(appStartedFromNotification) {
			return new Intent(context, ForegroundTargetActivity.class);
		}else {
			if(artName == null || artName.length() <= 0) {
				DebugLog.logWarning("NotificationManager", "handlePublishFailNewsMessage: Parameter artName can't be a null and empty.");
				return null;
			}

			Bundle messageExtras = buildMessageExtras(messageId, newsId, 6/*publishFail*/, artId, artName, null, null, null, newsDate);

			Resources resources = this.context.getResources();
			String title = resources.getString(R.string.remote_notification_publish_error_title).replace("###ART_NAME###", artName);
			String text;
			// Only the exact string "duplicate" selects the duplicate text. null or any other
			// value gets the common error text.
			if("duplicate".equals(errorDetail)) {
				text = resources.getString(R.string.remote_notification_publish_error_text_duplicate);
			}else {
				text = resources.getString(R.string.remote_notification_publish_error_text_common);
			}
			showNotification(newsId, title, text, newsDate, messageExtras);

			return null;
		}
	}


	/**
	 * Handles news type 4: on launch it opens the art page with auto-login, and otherwise it posts
	 * a notification titled with artName.
	 */
	private Intent handlePublishSuccessNewsMessage(String messageId, int newsId, String artId, String artName, long newsDate, boolean appStartedFromNotification) {
		if(artId == null || artId.length() <= 0) {
			DebugLog.logWarning("NotificationManager", "handlePublishSuccessNewsMessage: Parameter artId can't be a null and empty.");
			return null;
		}

		if(appStartedFromNotification) {
			Intent intent = new Intent(context, BrowserActivity.class);
			intent.putExtra("AUTO_LOGIN", true);
			intent.putExtra("URL", ApplicationUtil.getArtPageUrl(artId));
			return intent;
		}else {
			if(artName == null || artName.length() <= 0) {
				DebugLog.logWarning("NotificationManager", "handlePublishSuccessNewsMessage: Parameter artName can't be a null and empty.");
				return null;
			}

			Bundle messageExtras = buildMessageExtras(messageId, newsId, 4/*publishSuccess*/, artId, artName, null, null, null, newsDate);

			Resources resources = this.context.getResources();
			String title = resources.getString(R.string.remote_notification_publish_title).replace("###ART_NAME###", artName);
			String text = resources.getString(R.string.remote_notification_general_text);
			showNotification(newsId, title, text, newsDate, messageExtras);

			return null;
		}
	}


	/**
	 * Handles system news. The launch path uses pageUrl when present. Otherwise it picks a URL by
	 * messageType: 0 gives the article page for a positive newsId, 2 gives the history page, 1
	 * gives the private news page, 4 gives newFeature.jsp, and anything else gives the service
	 * URL. For example, messageType 2 with newsId 42 gives getAppHistoryPageUrl("42"), while
	 * newsId 0 falls back to the service URL. The posting path requires a title.
	 */
	private Intent handleSystemNewsMessage(String messageId, int newsId, int messageType, String title, long newsDate, String pageUrl, boolean appStartedFromNotification) {
		if(appStartedFromNotification) {
			Intent intent = new Intent(context, BrowserActivity.class);
			String targetUrl = pageUrl;
			if(targetUrl == null || targetUrl.length() <= 0) {
				switch(messageType) {
				case 0: {
					targetUrl = (newsId > 0 ? ApplicationUtil.getSystemNewsArticlePageUrl(String.valueOf(newsId)) : ApplicationUtil.getServiceUrl());
					break;
				}
				case 1: {//auto login
					targetUrl = ApplicationUtil.getPrivateSystemNewsPageUrl();
					break;
				}
				case 2: {
					targetUrl = (newsId > 0 ? ApplicationUtil.getAppHistoryPageUrl(String.valueOf(newsId)) : ApplicationUtil.getServiceUrl());
					break;
				}
				case 4: {//newFeature
					targetUrl = ApplicationUtil.getServiceUrl() + "newFeature.jsp";
					break;
				}
				default: {
					targetUrl = ApplicationUtil.getServiceUrl();
					break;
				}
				}
			}else {
				targetUrl = pageUrl;
			}
			// Auto-login is requested only for messageType 1 and only when the URL starts with the
			// service URL, so a pageUrl pointing elsewhere never gets the flag.
			if(messageType == 1 && isServiceUrl(targetUrl)) intent.putExtra("AUTO_LOGIN", true);
			intent.putExtra("URL", targetUrl);
			return intent;
		}else {
			if(title == null || title.length() <= 0) {
				DebugLog.logWarning("NotificationManager", "handleSystemNewsMessage: Parameter title can't be a null and empty.");
				return null;
			}

			int newsType;
			// Maps messageType back to a news type for the extras: 1 becomes 101, and everything
			// else becomes 100, including 0, 2 and 4.
			switch(messageType) {
			case 1: {
				newsType = 101;
				break;
			}
			default: {
				newsType = 100;
				break;
			}
			}

			// System news has no art or user data, so only the common fields plus the three keys
			// below are stored. On tap they recreate the same URL choice.
			Bundle messageExtras = buildMessageExtras(messageId, newsId, newsType, null, null, null, null, null, newsDate);
			messageExtras.putString("message-type", String.valueOf(messageType));
			messageExtras.putString("news-title", title);
			// pageUrl may be null here; storing it keeps the key present, and handleLaunchIntent
			// then treats it as absent.
			messageExtras.putString("page-url", pageUrl);

			Resources resources = this.context.getResources();
			String text = resources.getString(R.string.remote_notification_system_news_text);
			showNotification(newsId, title, text, newsDate, messageExtras);

			return null;
		}
	}


	/**
	 * A prefix match against ApplicationUtil.getServiceUrl(). It returns false when either the URL
	 * or the service URL is missing, so an empty service URL never matches everything.
	 */
	private static boolean isServiceUrl(String url) {
		String serviceUrl = ApplicationUtil.getServiceUrl();
		if(url == null || serviceUrl == null || serviceUrl.length() <= 0) return false;
		return url.startsWith(serviceUrl);
	}


	/**
	 * Accepts an intent only when it has extras, was not relaunched from recents, and has a "from"
	 * extra equal to SENDER_ID or starting with "/topics/". Notifications built by
	 * buildMessageExtras pass through the SENDER_ID branch.
	 */
	public static boolean isRemoteNotificationIntent(Intent intent) {
		if(intent == null) return false;
		Bundle intentBundle = intent.getExtras();
		if(intentBundle == null || intentBundle.size() <= 0) return false;

		//履歴から起動されたIntentはリモートからの通知Intentではないと判断する。
		if((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY/*0x00100000*/) != 0) return false;

		String fromSender = intentBundle.getString("from");
		if(fromSender != null && fromSender.length() > 0) {
			// Topic-delivered messages carry a "/topics/..." sender, which is why the prefix check
			// is needed alongside the exact SENDER_ID match.
			return (fromSender.equals(SENDER_ID) || fromSender.startsWith("/topics/"));
		}
		return false;
	}


	/**
	 * Starts an asynchronous topic subscription and only logs the outcome. Callers do not wait for
	 * it, so a failed subscription leaves no state behind in this class.
	 */
	private void subscribeFirebaseTopic(FirebaseMessaging firebaseMessaging, String topic) {
		if(firebaseMessaging == null || topic == null || topic.length() <= 0) {
			EventLogger.logEvent(false, "Parameter(s) is/are invalid.");
			return;
		}

		firebaseMessaging.subscribeToTopic(topic).addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				if(task.isSuccessful()) {
					DebugLog.logDebug("NotificationManager", "registerFirebaseTopic: onComplete: Subscribing \"" + topic + "\" is successful.");
				}else if(task.isCanceled()) {
					DebugLog.logDebug("NotificationManager", "registerFirebaseTopic: onComplete: Subscribing \"" + topic + "\" is canceled.");
				}else {
					DebugLog.logDebug("NotificationManager", "registerFirebaseTopic: onComplete: Subscribing \"" + topic + "\" is failure.");
				}
			}
		});
	}


	/**
	 * Trims non-empty strings and returns null or "" unchanged. Callers therefore still check for
	 * both null and empty afterwards.
	 */
	private String trimToNull(String value) {
		if(value != null && value.length() > 0) return value.trim();
		else return value;
	}


	/**
	 * Asynchronous counterpart of subscribeFirebaseTopic; unsubscribing from a topic that was
	 * never joined is still sent to Firebase and only logged.
	 */
	private void unsubscribeFirebaseTopic(FirebaseMessaging firebaseMessaging, String topic) {
		if(firebaseMessaging == null || topic == null || topic.length() <= 0) {
			EventLogger.logEvent(false, "Parameter(s) is/are invalid.");
			return;
		}

		firebaseMessaging.unsubscribeFromTopic(topic).addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				if(task.isSuccessful()) {
					DebugLog.logDebug("NotificationManager", "unregisterFirebaseTopic: onComplete: Unsubscribing \"" + topic + "\" is successful.");
				}else if(task.isCanceled()) {
					DebugLog.logDebug("NotificationManager", "unregisterFirebaseTopic: onComplete: Unsubscribing \"" + topic + "\" is canceled.");
				}else {
					DebugLog.logDebug("NotificationManager", "unregisterFirebaseTopic: onComplete: Unsubscribing \"" + topic + "\" is failure.");
				}
			}
		});
	}


	/**
	 * Keeps exactly one language topic subscribed while system news is enabled: "ja" selects the
	 * Jp topic and drops the En topic, and any other language does the reverse. When system news
	 * is disabled in ConfigurationChunk, both topics are dropped. It does nothing before
	 * startNotificationService has set started.
	 */
	public void configureFirebaseTopics(Activity activity) {
		if(!started) {
			DebugLog.logWarning("NotificationManager", "configureFirebaseTopic: The notification service is not started yet.");
			return;
		}

		FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
		ConfigurationChunk configurationChunk = ConfigurationChunk.getInstance();
		// The channel is created here too, so that notifications delivered by the system from a
		// topic message have a channel before any showNotification call.
		if(configurationChunk.getNoticeSystemNews()) {
			StringResource sr = StringResource.getInstance();
			String language = sr.getText("Language");

			//チャンネルを作っておく。
			createNotificationChannel();

			if("ja".equals(language)) {
				this.subscribeFirebaseTopic(firebaseMessaging, "systemNewsAndroidJp");
				this.unsubscribeFirebaseTopic(firebaseMessaging, "systemNewsAndroidEn");
			}else {
				this.subscribeFirebaseTopic(firebaseMessaging, "systemNewsAndroidEn");
				this.unsubscribeFirebaseTopic(firebaseMessaging, "systemNewsAndroidJp");
			}
		}else {
			DebugLog.logDebug("NotificationManager", "configureFirebaseTopic: unsubscribe");
			this.unsubscribeFirebaseTopic(firebaseMessaging, "systemNewsAndroidJp");
			this.unsubscribeFirebaseTopic(firebaseMessaging, "systemNewsAndroidEn");
		}
	}


	/**
	 * Receive path. It reads the data payload and drops messages addressed to another device UUID.
	 * It fills in defaults: newsId 0, newsType 100, a title from the notification block, and a
	 * date from the send time or the current time. It then dispatches with
	 * appStartedFromNotification false, which posts a notification. The return value is discarded
	 * because this mode always returns null.
	 */
	public void handleFcmMessage(final RemoteMessage remoteMessage) {
		if(remoteMessage == null) return;

		String messageId = remoteMessage.getMessageId();

		Map<String, String> data = remoteMessage.getData();
		String messageDeviceUUID = this.trimToNull(data.get("device-uuid"));
		String newsId = this.trimToNull(data.get("news-id"));
		String newsType = this.trimToNull(data.get("news-type"));
		String messageType = this.trimToNull(data.get("message-type"));
		String artId = this.trimToNull(data.get("art-id"));
		// Display strings such as names and titles are not trimmed, unlike the ID fields, so their
		// spacing reaches the notification text unchanged.
		String artName = data.get("art-name");
		String userId = this.trimToNull(data.get("user-id"));
		String messageServiceId = this.trimToNull(data.get("service-id"));
		String userName = data.get("user-name");
		String publishErrorDetail = data.get("error-detail");
		String newsTitle = data.get("news-title");
		String newsDateString = this.trimToNull(data.get("news-date"));
		String pageUrl = this.trimToNull(data.get("page-url"));

		//DEBUG: 正しく取れているかデバッグ用ログ
		DebugLog.logInfo("NotificationManager", "handleFCMMessage: Received message:");
		{
			DebugLog.logInfo("NotificationManager", " GoogleMessageID: " + messageId);
			DebugLog.logInfo("NotificationManager", " DeviceUUID: " + messageDeviceUUID);
			DebugLog.logInfo("NotificationManager", " NewsID: " + newsId);
			DebugLog.logInfo("NotificationManager", " NewsType: " + newsType);
			DebugLog.logInfo("NotificationManager", " MessageType: " + messageType);
			DebugLog.logInfo("NotificationManager", " ArtID: " + artId);
			DebugLog.logInfo("NotificationManager", " ArtName: " + artName);
			DebugLog.logInfo("NotificationManager", " UserID: " + userId);
			DebugLog.logInfo("NotificationManager", " ServiceID: " + messageServiceId);
			DebugLog.logInfo("NotificationManager", " UserName: " + userName);
			DebugLog.logInfo("NotificationManager", " PublishErrorDetail: " + publishErrorDetail);
			DebugLog.logInfo("NotificationManager", " NewsTitle: " + newsTitle);
			DebugLog.logInfo("NotificationManager", " NewsDate: " + newsDateString);
			DebugLog.logInfo("NotificationManager", " PageUrl: " + pageUrl);
		}

		// A message without a device-uuid is accepted; only a non-empty UUID that differs from the
		// local one causes the message to be dropped.
		String localDeviceUUID = ConfigurationChunk.getInstance().getDeviceUUID();

		//Device UUIDの照合をチェック
		//受け取ったUUIDが自分のデバイスのものではない場合、その通知を無視する。
		if(messageDeviceUUID != null && messageDeviceUUID.length() > 0 && !messageDeviceUUID.equals(localDeviceUUID)) {
			DebugLog.logWarning("NotificationManager", "handleFCMMessage: Device UUID is different. Ignore this message.");
			return;
		}

		//newsId, newsTypeはnullのことがある。
		//newsIdはnullなら0のものとして扱う。
		//newsTypeはnullなら100のものとして扱う。
		if(newsId == null || newsId.length() <= 0) newsId = String.valueOf(0);
		// Defaulting to 100 routes untyped messages to handleSystemNewsMessage, which is why the
		// title check below matters for them.
		if(newsType == null || newsType.length() <= 0) newsType = String.valueOf(100);

		//タイトルなどの通知の情報が無い場合は、この通知を無視する。
		if(newsTitle == null || newsTitle.length() <= 0) {
			// Falls back to the notification block's title, then its body. Only system news types
			// are dropped when both are empty, since the other handlers build their own titles.
			RemoteMessage.Notification remoteNotification = remoteMessage.getNotification();
			if(remoteNotification != null) {
				if(remoteNotification.getTitle() != null && remoteNotification.getTitle().length() > 0) {
					newsTitle = remoteNotification.getTitle();
				}else if(remoteNotification.getBody() != null && remoteNotification.getBody().length() > 0) {
					newsTitle = remoteNotification.getBody();
				}
			}
			if(String.valueOf(100).equals(newsType) || String.valueOf(101).equals(newsType)) {
				if(newsTitle == null || newsTitle.length() <= 0) {
					DebugLog.logWarning("NotificationManager", "handleFCMMessage: The title of this message is null or empty. Ignore this message.");
					return;
				}
			}
		}

		//newsDateが無い場合は、remoteMessageの時刻、それも無ければ現在時刻を使用する。
		if(newsDateString == null || newsDateString.length() <= 0) {
			// getSentTime() is in milliseconds, matching what setWhen expects; 0 means no send
			// time was provided.
			if(remoteMessage.getSentTime() > 0) {
				newsDateString = String.valueOf(remoteMessage.getSentTime());
			}else {
				newsDateString = String.valueOf(System.currentTimeMillis());
			}
		}

		this.dispatchNewsMessage(messageId, newsId, newsType, messageType, artId, artName, userId, messageServiceId, userName, publishErrorDetail, newsTitle, newsDateString, pageUrl, false);
	}


	/**
	 * Launch path. It returns the intent the caller should start, or null when the intent is not a
	 * notification launch, was already handled, or lacks required fields. The dispatch uses
	 * appStartedFromNotification true, so the handlers build intents instead of posting.
	 */
	public Intent handleLaunchIntent(Activity activity, Intent intent) {
		if(activity == null || intent == null) return null;
		if(!isRemoteNotificationIntent(intent)) return null;

		Bundle intentBundle = intent.getExtras();
		// Defensive only: isRemoteNotificationIntent has already rejected intents without extras.
		if(intentBundle == null) intentBundle = new Bundle();

		String messageId = intentBundle.getString("google.message_id");
		String messageDeviceUUID = this.trimToNull(intentBundle.getString("device-uuid"));
		String newsId = this.trimToNull(intentBundle.getString("news-id"));
		String newsType = this.trimToNull(intentBundle.getString("news-type"));
		String messageType = this.trimToNull(intentBundle.getString("message-type"));
		String artId = this.trimToNull(intentBundle.getString("art-id"));
		String artName = intentBundle.getString("art-name");
		String userId = this.trimToNull(intentBundle.getString("user-id"));
		String messageServiceId = this.trimToNull(intentBundle.getString("service-id"));
		String userName = intentBundle.getString("user-name");
		String publishErrorDetail = intentBundle.getString("error-detail");
		String newsTitle = intentBundle.getString("news-title");
		String newsDateString = this.trimToNull(intentBundle.getString("news-date"));
		String pageUrl = this.trimToNull(intentBundle.getString("page-url"));

		//DEBUG: 正しく取れているかデバッグ用ログ
		DebugLog.logInfo("NotificationManager", "handleLaunchIntent: Received message:");
		{
			DebugLog.logInfo("NotificationManager", " GoogleMessageID:" + messageId);
			DebugLog.logInfo("NotificationManager", " DeviceUUID:" + messageDeviceUUID);
			DebugLog.logInfo("NotificationManager", " NewsID:" + newsId);
			DebugLog.logInfo("NotificationManager", " NewsType:" + newsType);
			DebugLog.logInfo("NotificationManager", " MessageType:" + messageType);
			DebugLog.logInfo("NotificationManager", " ArtID:" + artId);
			DebugLog.logInfo("NotificationManager", " ArtName:" + artName);
			DebugLog.logInfo("NotificationManager", " UserID:" + userId);
			DebugLog.logInfo("NotificationManager", " ServiceID:" + messageServiceId);
			DebugLog.logInfo("NotificationManager", " UserName:" + userName);
			DebugLog.logInfo("NotificationManager", " PublishErrorDetail:" + publishErrorDetail);
			DebugLog.logInfo("NotificationManager", " NewsTitle:" + newsTitle);
			DebugLog.logInfo("NotificationManager", " NewsDate:" + newsDateString);
			DebugLog.logInfo("NotificationManager", " PageUrl:" + pageUrl);
		}

		//一度受け取ったメッセージの処理は行わない。
		String messageValue = null;
		// Deduplication key priority is google.message_id, then news-id, then news-date. The check
		// runs before newsId defaults to 0, so ID-less intents are never deduplicated by that
		// default. For example, an intent with only news-id "42" is dispatched once; a second
		// identical intent returns null.
		if(messageId != null && messageId.length() > 0) messageValue = messageId;
		else if(newsId != null && newsId.length() > 0) messageValue = newsId;
		else if(newsDateString != null && newsDateString.length() > 0) messageValue = newsDateString;
		if(messageValue != null) {
			if(this.handledIds.contains(messageValue)) return null;
			this.handledIds.add(messageValue);
		}else {
			DebugLog.logWarning("NotificationManager", "handleLaunchIntent: This notification does not have ID.");
		}

		//newsId, newsTypeはnullのことがある。
		//newsIdはnullなら0のものとして扱う。
		//newsTypeはnullなら100のものとして扱う。
		if(newsId == null || newsId.length() <= 0) newsId = String.valueOf(0);
		// Same defaults as the receive path, so an untyped tap is handled as system news.
		if(newsType == null || newsType.length() <= 0) newsType = String.valueOf(100);

		//newsDateが無い場合は現在時刻を使用する。
		if(newsDateString == null || newsDateString.length() <= 0) {
			// There is no RemoteMessage here, so the current time is the only fallback. It affects
			// only intent contents, not any posted notification.
			newsDateString = String.valueOf(System.currentTimeMillis());
		}

		return this.dispatchNewsMessage(messageId, newsId, newsType, messageType, artId, artName, userId, messageServiceId, userName, publishErrorDetail, newsTitle, newsDateString, pageUrl, true);
	}


	/**
	 * Stores the token and notifies the listener only on a real change, including a change to
	 * null. For example, going from "abc" to null notifies with null, while "abc" to "abc" or null
	 * to null does nothing.
	 */
	public void updateFcmToken(String newToken) {
		if(fcmToken == null && newToken == null ||
				fcmToken != null && fcmToken.equals(newToken)) {
			return;
		}
		fcmToken = newToken;
		if(tokenListener != null) tokenListener.onNotificationManagerUpdateFcmToken(newToken);
	}


	/**
	 * Runs once per instance: it sets started only after Google Play services are confirmed, then
	 * requests the token asynchronously. When it arrives, topics are configured for a non-empty
	 * token and the token is passed on to updateFcmToken.
	 */
	public void startNotificationService(final Activity activity) {
		if(started) return;

		//Googleサービスが利用可能かどうかを確認する。
		if(!PlayServicesUtil.isGooglePlayServicesAvailable(activity)) {
			DebugLog.logWarning("NotificationManager", "startNotificationService: Google Play services is unavailable.");
			return;
		}

		{
			// The result is not used; the call only touches the ConfigurationChunk singleton
			// before Firebase starts.
			ConfigurationChunk.getInstance();
			FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
			firebaseMessaging.setAutoInitEnabled(true);

			// Set before the token arrives, so configureFirebaseTopics, which is called from the
			// success callback, sees started as true.
			started = true;
		}

		FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
			@Override
			public void onSuccess(String token) {
				DebugLog.logDebug("NotificationManager", "startNotificationService: onSuccess");
				{
					// Topic configuration is skipped for an empty token, but updateFcmToken still
					// runs below so the listener sees every change.
					if(token.length() > 0) {
						DebugLog.logDebug("NotificationManager", "startNotificationService: FCMのトークンが取得されているとき");
						FcmNotificationManager.this.configureFirebaseTopics(activity);
					}else {
						DebugLog.logDebug("NotificationManager", "startNotificationService: それ以外");
					}
				}
				FcmNotificationManager.this.updateFcmToken(token);
			}
		});

	}


	/**
	 * Builds an android.resource URI from the package name and a fixed resource path; both the
	 * channel and the pre-O builder use it.
	 */
	private Uri getDefaultSoundUri() {
		return Uri.parse("android.resource://" + this.context.getPackageName() + "/2131689546");
	}


	/**
	 * Receives every change of the stored FCM token reported through updateFcmToken, including
	 * changes to null.
	 */
	public interface FcmTokenListener {
		public void onNotificationManagerUpdateFcmToken(String newFcmToken);
	}


	public String getFcmToken() { return this.fcmToken; }


	public FcmTokenListener getTokenListener() { return this.tokenListener; }


	/**
	 * True once startNotificationService has passed the Play services check; there is no path that
	 * resets it to false.
	 */
	public boolean isStarted() { return this.started; }


	/**
	 * Can be set or replaced at any time; only changes that happen after setting are reported, and
	 * the current token is not replayed.
	 */
	public void setTokenListener(FcmTokenListener value) { tokenListener = value; }


}
