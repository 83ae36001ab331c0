// Stand-in for Google Play Billing's SkuDetails. The unpaid stand-in returns none, so every
// getter answers empty.
package com.android.billingclient.api;

public class SkuDetails {
	public String getSku() {
		return "";
	}

	public String getType() {
		return "";
	}

	public String getTitle() {
		return "";
	}

	public String getDescription() {
		return "";
	}

	public long getPriceAmountMicros() {
		return 0;
	}

	public String getPrice() {
		return "";
	}

	public String getPriceCurrencyCode() {
		return "";
	}
}
