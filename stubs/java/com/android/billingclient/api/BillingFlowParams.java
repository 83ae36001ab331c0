// Stand-in for Play Billing's BillingFlowParams; unpaid billing reads none of its values.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
	public @interface ProrationMode {
		int IMMEDIATE_WITHOUT_PRORATION = 3;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	/**
	 * Every setter here drops its argument, so build() carries none of them, unlike Play Billing's
	 * params.
	 */
	public static final class Builder {
		public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
			return this;
		}

		public Builder setSkuDetails(SkuDetails skuDetails) {
			return this;
		}

		public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams updateParams) {
			return this;
		}

		public BillingFlowParams build() {
			return new BillingFlowParams();
		}
	}

	public static final class ProductDetailsParams {
		public static Builder newBuilder() {
			return new Builder();
		}

		public static final class Builder {
			public Builder setProductDetails(ProductDetails productDetails) {
				return this;
			}

			public Builder setOfferToken(String offerToken) {
				return this;
			}

			public ProductDetailsParams build() {
				return new ProductDetailsParams();
			}
		}
	}

	public static final class SubscriptionUpdateParams {
		public static Builder newBuilder() {
			return new Builder();
		}

		public static final class Builder {
			public Builder setOldPurchaseToken(String oldPurchaseToken) {
				return this;
			}

			public Builder setReplaceProrationMode(int mode) {
				return this;
			}

			public SubscriptionUpdateParams build() {
				return new SubscriptionUpdateParams();
			}
		}
	}
}
