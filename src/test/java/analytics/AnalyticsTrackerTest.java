package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import jp.ne.cytemex.ibispaintx.app.IbisPaintApplication;

/** Analytics start as IbisPaintApplication.startServices runs it, with the service stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

    @Test
    public void startSetsRemoteDefaultsAndCollectsNothingWithoutConsent() {
        IbisPaintApplication app = IbisPaintApplication.getApplication();
        AnalyticsTracker tracker = new AnalyticsTracker();
        try {
            // Before the start there is nothing to configure, and events wait.
            tracker.configure(app, app.getVersionCode());
            tracker.logEvent("early", new Bundle());
            tracker.initialize(app, app.getVersionCode());
            assertEquals(String.valueOf(Integer.MAX_VALUE), FirebaseRemoteConfig.getInstance().getValue("max_banner_width").asString());
            // The engine's store holds no consent to provide analytics data: nothing is collected.
            tracker.logEvent("later", new Bundle());
            assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
        } finally {
            FirebaseAnalytics.getInstance(app).setAnalyticsCollectionEnabled(true);
        }
    }
}
