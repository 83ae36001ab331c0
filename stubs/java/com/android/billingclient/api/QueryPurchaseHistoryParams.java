// Stand-in for Play Billing's QueryPurchaseHistoryParams; unpaid billing reads none of its values.
package com.android.billingclient.api;

public final class QueryPurchaseHistoryParams {
	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		public Builder setProductType(String productType) {
			return this;
		}

		public QueryPurchaseHistoryParams build() {
			return new QueryPurchaseHistoryParams();
		}
	}
}
