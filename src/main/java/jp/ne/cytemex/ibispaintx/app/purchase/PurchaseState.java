/*
 * Lists the stages of a purchase that PurchaseItem2.merge moves between, and maps stored ordinals
 * back to constants, turning any unknown number into BeforePurchase.
 */
package jp.ne.cytemex.ibispaintx.app.purchase;

import android.util.SparseArray;

/**
 * 購入状態
 */
public enum PurchaseState {
    BeforePurchase,
    BeforeValidation,
    Purchased,
    Canceled,
    Refunded
    ;
    /**
     * Keyed by ordinal, the byte that PurchaseItem2.serialize writes, so the constants must keep
     * their order.
     */
    private static SparseArray<PurchaseState> stateMap = new SparseArray<>();

    static {
        PurchaseState[] state = PurchaseState.values();
        for (PurchaseState s : state) {
            stateMap.put(s.ordinal(), s);
        }
    }
    static public PurchaseState fromOrdinal(int ordinal) {
        PurchaseState state = stateMap.get(ordinal);
        if (state != null) {
            return state;
        } else {
            return PurchaseState.BeforePurchase;
        }
    }
}
