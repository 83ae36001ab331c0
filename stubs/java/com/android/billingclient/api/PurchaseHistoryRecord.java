// Stand-in for Google Play Billing's PurchaseHistoryRecord. The unpaid stand-in returns none.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryRecord {
	private final JSONObject json;

	public PurchaseHistoryRecord(String jsonPurchaseInfo, String signature) throws JSONException {
		this.json = new JSONObject(jsonPurchaseInfo);
	}

	public List<String> getProducts() {
		return Collections.singletonList(json.optString("productId"));
	}

	public String getPurchaseToken() {
		return json.optString("purchaseToken");
	}
}
