// Stand-in for Google Play Billing's ProductDetails. The unpaid stand-in returns none, so every
// getter answers empty.
package com.android.billingclient.api;

import java.util.List;

public final class ProductDetails {
	public String getProductId() {
		return "";
	}

	public String getProductType() {
		return "";
	}

	public String getTitle() {
		return "";
	}

	public String getDescription() {
		return "";
	}

	/**
	 * Both offer getters give null here, whereas Play Billing fills the one that matches the
	 * product type: one-time details for in-app products and offers for subscriptions.
	 */
	public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
		return null;
	}

	public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
		return null;
	}

	public static final class OneTimePurchaseOfferDetails {
		public long getPriceAmountMicros() {
			return 0;
		}

		public String getFormattedPrice() {
			return "";
		}

		public String getPriceCurrencyCode() {
			return "";
		}
	}

	public static final class SubscriptionOfferDetails {
		public PricingPhases getPricingPhases() {
			return null;
		}

		public String getOfferToken() {
			return "";
		}
	}

	public static final class PricingPhases {
		public List<PricingPhase> getPricingPhaseList() {
			return null;
		}
	}

	public static final class PricingPhase {
		public long getPriceAmountMicros() {
			return 0;
		}

		public String getFormattedPrice() {
			return "";
		}

		public String getPriceCurrencyCode() {
			return "";
		}
	}
}
