/*
 * Receives the outcomes of purchase operations: product info lookup, buying, restoring, login, and
 * changes such as expiry or cancellation of recorded purchases. Info lookups and cancelled or
 * failed purchases pass only the PurchaseItem product. Successful, restored, already-purchased,
 * expired and cancelled purchases pass the full PurchaseItem2 record. Failure callbacks carry an
 * error message string.
 */
package jp.ne.cytemex.ibispaintx.app.purchase;

public interface PurchaseManagerListener {
    void onPurchaseManagerCancelPurchasePaymentItem(PurchaseItem item);
    void onPurchaseManagerCancelRestorePurchase();
    void onPurchaseManagerClosePurchaseMessage();
    void onPurchaseManagerFailGetPaymentItemInformation(PurchaseItem item, String errorMessage);
    void onPurchaseManagerFailPurchasePaymentItem(PurchaseItem item, String errorMessage);
    void onPurchaseManagerFinishLogin();
    void onPurchaseManagerFinishPurchase();
    void onPurchaseManagerFinishRestorePurchase();
    void onPurchaseManagerFinishRestorePurchaseWithError(String errorMessage);
    void onPurchaseManagerNotifyAlreadyPurchasedPaymentItem(PurchaseItem2 item);
    void onPurchaseManagerRestorePaymentItem(PurchaseItem2 item);
    void onPurchaseManagerPaymentItemExpired(PurchaseItem2 item);
    void onPurchaseManagerPaymentItemCanceled(PurchaseItem2 item);
    void onPurchaseManagerSuccessGetPaymentItemInformation(PurchaseItem item, String title, String description, String formattedPrice, float price);
    void onPurchaseManagerSuccessPurchasePaymentItem(PurchaseItem2 item);
}
