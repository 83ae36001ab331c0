/*
 * Reads RemoteConfiguration values by int code from a FirebaseRemoteConfig instance and checks
 * that the defaults survive update(). An unknown code reports no configuration and reads as 0 or
 * null, and reading a value through the getter of another type gives 0 or null as well. Then it
 * exercises ConfigurationChunk: the startup getters, the default upload service, saving, and
 * confirmation flags kept per key.
 */
package jp.ne.cytemex.ibispaintx.app.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.remoteconfig.LoginProvider;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.ne.cytemex.ibispaintx.app.configuration.confirmation.ConfigurationKey;

/** Remote settings, read by the engine with RemoteConfigurationKey's int codes, and the settings store. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    @Test
    public void remoteDefaultsComeBackByCodeBeforeAndAfterAnUpdate() {
        RemoteConfiguration config = new RemoteConfiguration(FirebaseRemoteConfig.getInstance());
        assertEquals("N/A", config.getStringConfiguration(0));
        // Code 5's default is 1440, written here as 24 * 60.
        assertEquals(24 * 60, config.getIntegerConfiguration(5));
        assertEquals(Integer.MAX_VALUE, config.getIntegerConfiguration(10));
        // After update() the values read for codes 10 and 3 are still the ones set before it.
        config.update();
        assertTrue(config.isUpdated());
        assertEquals(Integer.MAX_VALUE, config.getIntegerConfiguration(10));
        assertFalse(config.getBooleanConfiguration(3));

        assertFalse(config.hasConfiguration(99));
        assertEquals(0, config.getIntegerConfiguration(99));
        assertNull(config.getStringConfiguration(99));
        // A boolean setting is no string, a string setting no number.
        assertNull(config.getStringConfiguration(3));
        assertEquals(0, config.getLongConfiguration(2));
    }

    @Test
    public void settingsStoreHandlesTheEnginesPlainAnswers() {
        ConfigurationChunk chunk = ConfigurationChunk.getInstance();
        // These results are not checked; the calls only have to return without throwing.
        chunk.isFirstBoot();
        chunk.getDeviceUUID();
        // With nothing stored, the upload service is Twitter.
        assertEquals(LoginProvider.Twitter, chunk.getUploadService());
        chunk.setUseExternalStorage(true);
        // save() runs after a setter has changed a value, so writing a modified store is
        // exercised.
        chunk.save();
        // A confirmation is required until it is given, each for its own key.
        assertTrue(chunk.isConfirmationRequired(ConfigurationKey.PrivacyPolicy));
        chunk.setConfirmationRequired(ConfigurationKey.PrivacyPolicy, false);
        assertFalse(chunk.isConfirmationRequired(ConfigurationKey.PrivacyPolicy));
        assertTrue(chunk.isConfirmationRequired(ConfigurationKey.PushNotification));
    }
}
