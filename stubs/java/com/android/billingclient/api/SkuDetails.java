// Stand-in for Google Play Billing's SkuDetails: product details read from JSON. The unpaid
// stand-in returns none.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	private final JSONObject json;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		this.json = new JSONObject(jsonSkuDetails);
	}

	public String getSku() {
		return json.optString("productId");
	}

	public String getType() {
		return json.optString("type");
	}

	public String getTitle() {
		return json.optString("title");
	}

	public String getDescription() {
		return json.optString("description");
	}

	public long getPriceAmountMicros() {
		return json.optLong("price_amount_micros");
	}

	public String getPrice() {
		return json.optString("price");
	}

	public String getPriceCurrencyCode() {
		return json.optString("price_currency_code");
	}
}
