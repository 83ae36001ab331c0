// Stand-in for Google Play Billing's BillingClient. Billing answers unpaid: the connection ends
// BILLING_UNAVAILABLE, every query and billing flow fails, and nothing is owned.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;

public class BillingClient {
	public @interface BillingResponseCode {
		int SERVICE_DISCONNECTED = -1;
		int FEATURE_NOT_SUPPORTED = -2;
		int OK = 0;
		int USER_CANCELED = 1;
		int SERVICE_UNAVAILABLE = 2;
		int BILLING_UNAVAILABLE = 3;
		int ITEM_UNAVAILABLE = 4;
		int DEVELOPER_ERROR = 5;
		int ERROR = 6;
		int ITEM_ALREADY_OWNED = 7;
		int ITEM_NOT_OWNED = 8;
	}

	public @interface ProductType {
		String INAPP = "inapp";
		String SUBS = "subs";
	}

	public @interface ConnectionState {
		int DISCONNECTED = 0;
		int CONNECTING = 1;
	}

	private static final BillingResult UNAVAILABLE = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static final class Builder {
		public Builder setListener(PurchasesUpdatedListener listener) {
			return this;
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			return new BillingClient();
		}
	}

	public boolean isReady() {
		return false;
	}

	public int getConnectionState() {
		return ConnectionState.DISCONNECTED;
	}

	/**
	 * Unlike Play Billing, which binds to the Play Store service and reports the outcome later,
	 * this calls the listener at once, before returning, with BILLING_UNAVAILABLE; isReady stays
	 * false and getConnectionState stays DISCONNECTED.
	 */
	public void startConnection(BillingClientStateListener listener) {
		listener.onBillingSetupFinished(UNAVAILABLE);
	}

	public void endConnection() {
	}

	public BillingResult isFeatureSupported(String feature) {
		return new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED);
	}

	/**
	 * Shows no purchase screen, unlike Play Billing, and returns BILLING_UNAVAILABLE.
	 */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		return UNAVAILABLE;
	}

	public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
		listener.onQueryPurchasesResponse(UNAVAILABLE, Collections.emptyList());
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
		listener.onProductDetailsResponse(UNAVAILABLE, Collections.emptyList());
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
		listener.onSkuDetailsResponse(UNAVAILABLE, Collections.emptyList());
	}

	public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
		listener.onPurchaseHistoryResponse(UNAVAILABLE, Collections.emptyList());
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
		listener.onAcknowledgePurchaseResponse(UNAVAILABLE);
	}
}
