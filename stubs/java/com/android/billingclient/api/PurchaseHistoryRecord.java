// Stand-in for Google Play Billing's PurchaseHistoryRecord. The unpaid stand-in returns none.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class PurchaseHistoryRecord {
	public List<String> getProducts() {
		return Collections.emptyList();
	}

	public String getPurchaseToken() {
		return "";
	}
}
