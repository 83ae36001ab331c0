/*
 * A single shared listener for purchase-manager events. Every callback has an empty body, so
 * registering it lets a manager report events without anything happening in response. getInstance
 * hands out the one object created when the class loads.
 */
package hooks;

import jp.ne.cytemex.ibispaintx.app.purchase.PurchaseItem;
import jp.ne.cytemex.ibispaintx.app.purchase.PurchaseItem2;
import jp.ne.cytemex.ibispaintx.app.purchase.PurchaseManagerListener;

/**
 * The observer every PurchaseManager of the free edition registers. It reacts to no event.
 */
public final class DefaultPurchaseObserver implements PurchaseManagerListener {
	/**
	 * Created during class initialization, so getInstance needs no locking and returns the same
	 * object on every call.
	 */
	private static final DefaultPurchaseObserver instance = new DefaultPurchaseObserver();

	public static DefaultPurchaseObserver getInstance() {
		return instance;
	}

	/**
	 * Each override ignores its arguments, null ones included, and returns at once. A new abstract
	 * method added to PurchaseManagerListener needs an empty override here, or this final class
	 * stops compiling.
	 */
	@Override public void onPurchaseManagerCancelPurchasePaymentItem(PurchaseItem item) {}
	@Override public void onPurchaseManagerCancelRestorePurchase() {}
	@Override public void onPurchaseManagerClosePurchaseMessage() {}
	@Override public void onPurchaseManagerFailGetPaymentItemInformation(PurchaseItem item, String errorMessage) {}
	@Override public void onPurchaseManagerFailPurchasePaymentItem(PurchaseItem item, String errorMessage) {}
	@Override public void onPurchaseManagerFinishLogin() {}
	@Override public void onPurchaseManagerFinishPurchase() {}
	@Override public void onPurchaseManagerFinishRestorePurchase() {}
	@Override public void onPurchaseManagerFinishRestorePurchaseWithError(String errorMessage) {}
	@Override public void onPurchaseManagerNotifyAlreadyPurchasedPaymentItem(PurchaseItem2 item) {}
	@Override public void onPurchaseManagerRestorePaymentItem(PurchaseItem2 item) {}
	@Override public void onPurchaseManagerPaymentItemExpired(PurchaseItem2 item) {}
	@Override public void onPurchaseManagerPaymentItemCanceled(PurchaseItem2 item) {}
	/**
	 * The title, description and prices from a successful query are dropped as well, and nothing
	 * is kept for later calls.
	 */
	@Override public void onPurchaseManagerSuccessGetPaymentItemInformation(PurchaseItem item, String title, String description, String formattedPrice, float price) {}
	@Override public void onPurchaseManagerSuccessPurchasePaymentItem(PurchaseItem2 item) {}
}
