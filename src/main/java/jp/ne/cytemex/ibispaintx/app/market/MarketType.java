package jp.ne.cytemex.ibispaintx.app.market;

/**
 * The store the application is distributed through, with what that store asks of the app.
 */
public enum MarketType
{
	/** Google Play: push notifications through FCM; no privacy-policy prompt of the store's own. */
	GooglePlay(false, true);

	private final boolean privacyPolicyConfirmationRequired;
	private final boolean pushNotificationSupported;

	MarketType(boolean privacyPolicyConfirmationRequired, boolean pushNotificationSupported)
	{
		this.privacyPolicyConfirmationRequired = privacyPolicyConfirmationRequired;
		this.pushNotificationSupported = pushNotificationSupported;
	}

	/**
	 * Returns whether the user has to agree to the privacy policy before the app sends data.
	 * @return true if the agreement is required
	 */
	public boolean requiresPrivacyPolicyConfirmation()
	{
		return privacyPolicyConfirmationRequired;
	}

	/**
	 * Returns whether this market delivers push notifications.
	 * @return true if supported
	 */
	public boolean supportsPushNotification()
	{
		return pushNotificationSupported;
	}
}
