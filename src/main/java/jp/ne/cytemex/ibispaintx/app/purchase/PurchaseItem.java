/*
 * Maps integer codes to purchasable items and their purchase types. A static block fills a code
 * lookup table once at class load, and fromCode uses that table to turn stored codes back into
 * items.
 */
package jp.ne.cytemex.ibispaintx.app.purchase;

import android.util.SparseArray;

/**
 * Represents the type of a purchase on the app.
 */
public enum PurchaseItem {
    NONE(0, PurchaseType.None),

    /**
     * These two have negative codes, apart from the positive codes of items bought in the app, and
     * have type None like NONE.
     */
    RESTORE(-1, PurchaseType.None),
    DEFAULT(-2, PurchaseType.None),

    LAYER_FUNCTION(1, PurchaseType.NonConsumable),
    EQUIVALENT_FUNCTION(2, PurchaseType.NonConsumable),
    REMOVE_ADVERTISEMENTS(3, PurchaseType.NonConsumable),
    PRIME_MONTHLY(4, PurchaseType.Subscription),
    PRIME_YEARLY(5, PurchaseType.Subscription),
    PROFESSIONAL(6, PurchaseType.NonConsumable);

    /**
     * Codes must stay unique, because put replaces an earlier entry that has the same code.
     */
    private static SparseArray<PurchaseItem> itemsByCode = new SparseArray<>();

    static {
        for (PurchaseItem i : PurchaseItem.values()) {
            itemsByCode.put(i.code, i);
        }
    }

    private int code;
    private PurchaseType type;

    PurchaseItem(int code, PurchaseType type) {
        this.code = code;
        this.type = type;
    }

    /**
     * An unknown code such as 7 returns NONE instead of null, so it looks the same as code 0.
     */
    public static PurchaseItem fromCode(int code) {
        PurchaseItem i = itemsByCode.get(code);
        return (i != null) ? i : NONE;
    }

    public PurchaseType getType() {
        return type;
    }

    public int getCode() {
        return code;
    }
}
