package jp.ne.cytemex.ibispaintx.app.configuration.confirmation;

/**
 * The settings the user is asked to confirm once (ConfigurationChunk.isConfirmationRequired).
 */
public enum ConfigurationKey {
    PrivacyPolicy,
    PushNotification
}
