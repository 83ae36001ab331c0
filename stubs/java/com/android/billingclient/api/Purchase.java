// Stand-in for Google Play Billing's Purchase: a purchase read from its JSON and signature.
// The unpaid stand-in never hands one out; PurchaseManager rebuilds them from saved state.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	public @interface PurchaseState {
		int PURCHASED = 1;
	}

	private final String originalJson;
	private final String signature;
	private final JSONObject json;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		this.json = new JSONObject(jsonPurchaseInfo);
	}

	public List<String> getProducts() {
		return Collections.singletonList(json.optString("productId"));
	}

	public String getPurchaseToken() {
		return json.optString("purchaseToken");
	}

	public String getOrderId() {
		return json.optString("orderId");
	}

	public long getPurchaseTime() {
		return json.optLong("purchaseTime");
	}

	public boolean isAutoRenewing() {
		return json.optBoolean("autoRenewing");
	}

	public boolean isAcknowledged() {
		return json.optBoolean("acknowledged");
	}

	public int getPurchaseState() {
		return json.optInt("purchaseState", PurchaseState.PURCHASED);
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}
