/*
 * Sends analytics events, default event parameters and user properties to Firebase Analytics,
 * holding them in memory until a FirebaseAnalytics instance exists. initialize turns on
 * crash-report collection tagged with the device locale, builds a RemoteConfiguration and asks it
 * to update, obtains the Firebase instance, then calls configure. configure reads the
 * provide-analytics flag from ConfigurationChunk. When the flag is set, it enables collection,
 * records device and app details as user properties and replays the queued data; otherwise it
 * disables collection and leaves the queues alone. reset drops the instance and all queued data,
 * so later calls queue again.
 */
package analytics;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.diagnostics.CrashReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.ne.cytemex.ibispaintx.app.configuration.ConfigurationChunk;
import jp.ne.cytemex.ibispaintx.app.configuration.RemoteConfiguration;
import jp.ne.cytemex.ibispaintx.app.glwtk.IbisPaintActivity;
import jp.ne.cytemex.ibispaintx.app.purchase.PurchaseManager;

public class AnalyticsTracker {
  protected class PendingEvent {
    public String name;
    public Bundle params;

    public PendingEvent(String name, Bundle params) {
      this.name = name;
      this.params = params;
    }
  }

  private FirebaseAnalytics firebase = null;
  private RemoteConfiguration remoteConfig = null;
  /**
   * Events are kept in arrival order, and flushPending logs them in that same order.
   */
  private List<PendingEvent> pendingEvents = new ArrayList<PendingEvent>();
  private Bundle pendingParams = null;
  /**
   * Keyed by property name, so a second value for the same key replaces the first before it is
   * flushed.
   */
  private Map<String, String> pendingUserProperties = new HashMap<String, String>();

  /**
   * Requires firebase to be set. The queues are emptied once their contents are replayed.
   */
  protected void flushPending() {
    synchronized (this.pendingEvents) {
      for (PendingEvent event : this.pendingEvents) {
        this.firebase.logEvent(event.name, event.params);
      }
      this.pendingEvents.clear();
    }

    if (this.pendingParams != null) {
      this.firebase.setDefaultEventParameters(this.pendingParams);
    }

    // The map is iterated and cleared under its own lock, the one setUserProperty takes, so no
    // property is added mid-loop or lost between the loop and the clear.
    synchronized (this.pendingUserProperties) {
      Set<String> keys = this.pendingUserProperties.keySet();

      for (String key : keys) {
        this.firebase.setUserProperty(key, this.pendingUserProperties.get(key));
      }
      this.pendingUserProperties.clear();
    }
  }

  public void configure(Context context, int versionCode) {
    // Before initialize there is nothing to configure yet; initialize calls this again.
    if (this.firebase == null) {
      return;
    }
    Resources resources = context.getResources();
    android.content.res.Configuration config = resources.getConfiguration();
    Locale locale = config.locale;

    ConfigurationChunk configurationChunk = ConfigurationChunk.getInstance();
    if (configurationChunk.getProvideAnalyticsData()) {
      this.firebase.setAnalyticsCollectionEnabled(true);
      this.firebase.setUserProperty("device_locale", locale.toString());
      this.firebase.setUserProperty("app_version_number", String.valueOf(versionCode));
      this.firebase.setUserProperty("machine_name", Build.HARDWARE);
      this.firebase.setUserProperty("device_manufacturer", Build.MANUFACTURER);
      this.firebase.setUserProperty("device_name", Build.MODEL);
      this.firebase.setUserProperty("system_version", Build.VERSION.RELEASE);

      // A null or empty UUID skips the user id, so neither crash reports nor analytics get one.
      String uuid = configurationChunk.getDeviceUUID();
      if (uuid != null && uuid.length() > 0) {
        CrashReporter.setUserIdentifier(uuid);
        this.firebase.setUserId(uuid);
        this.firebase.setUserProperty("app_uuid", uuid);
      }

      // Flushing after the device properties means a queued property with the same name, such as
      // device_locale, overwrites the value set above.
      this.flushPending();
    } else {
      // Queued events and properties stay in memory; only a later configure call that finds the
      // flag set sends them.
      this.firebase.setAnalyticsCollectionEnabled(false);
    }
  }

  public void initialize(Context context, int versionCode) {
    Locale locale = context.getResources().getConfiguration().locale;
    CrashReporter.enableCollection(context);
    CrashReporter.setString("device-language", locale.getLanguage());
    CrashReporter.setString("device-locale", locale.toString());

    FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
    this.remoteConfig = new RemoteConfiguration(firebaseRemoteConfig);
    this.remoteConfig.updateOnLaunch();

    // configure returns at once while firebase is null, so the instance must be set before that
    // call; an existing instance is reused.
    if (this.firebase == null) {
      this.firebase = FirebaseAnalytics.getInstance(context);
    }
    this.configure(context, versionCode);
  }

  /**
   * After reset, initialize must run again before queued events and properties are sent.
   */
  public void reset() {
    this.firebase = null;
    this.remoteConfig = null;
    // New collections replace the old ones, so nothing queued before reset is replayed.
    this.pendingEvents = new ArrayList<PendingEvent>();
    this.pendingParams = null;
    this.pendingUserProperties = new HashMap<String, String>();
  }

  /**
   * Always returns an empty string; the activity and purchase hooks that follow have empty bodies.
   */
  public String getScreenName(IbisPaintActivity activity) {
    return "";
  }

  public void onPause(IbisPaintActivity activity) {
  }

  public void onResume(IbisPaintActivity activity) {
  }

  public void onPurchase(IbisPaintActivity activity, PurchaseManager purchaseManager) {
  }

  public void onActivityResult(IbisPaintActivity activity, int request, int result, Intent data) {
  }

  public void logEvent(String eventID, Bundle data) {
    // The second check under the lock sends directly if Firebase was set while waiting, since
    // flushPending holds this same lock and may already have drained the list.
    if (this.firebase == null) {
      synchronized (this.pendingEvents) {
        if (this.firebase == null) {
          this.pendingEvents.add(new PendingEvent(eventID, data));
        } else {
          this.firebase.logEvent(eventID, data);
        }
      }
    } else {
      this.firebase.logEvent(eventID, data);
    }
  }

  public void setUserProperty(String key, String value) {
    if (this.firebase == null) {
      synchronized (this.pendingUserProperties) {
        this.pendingUserProperties.put(key, value);
      }
    } else {
      this.firebase.setUserProperty(key, value);
    }
  }

  /**
   * While Firebase is unset only the latest bundle is kept, because each call replaces the earlier
   * one.
   */
  public void setDefaultParams(Bundle data) {
    if (this.firebase == null) {
      this.pendingParams = data;
    } else {
      this.firebase.setDefaultEventParameters(data);
    }
  }
}
