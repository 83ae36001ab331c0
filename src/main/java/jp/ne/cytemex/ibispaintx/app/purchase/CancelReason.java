package jp.ne.cytemex.ibispaintx.app.purchase;

import android.util.SparseArray;

/**
 * Represents the reason why the purchase was cancelled.
 */
public enum CancelReason {
    /** The purchase-item was never cancelled. Also used for unknown codes. */
    BeforeCancel(0),
    /** A cancel reason which means a user cancelled their own purchase operations. */
    UserCancel(1),
    /** A cancel reason which means a developer cancelled the purchase. */
    DeveloperCancel(2),
    /** A cancel reason which means a billing error occurred for the purchase operation. */
    BillingError(3),
    /** A cancel reason which means a user changed their plan to another purchase. */
    PlanChange(4),
    /** A cancel reason which means a bug caused a billing error. */
    BillingErrorBug(5),
    /** A cancel reason which means the billing service is not available. */
    NotAvailable(6),
    /** A cancel reason which means a user refused a change of the price. */
    RefuseChangePrice(7),
    /** A cancel reason which means the cancelling reason was another one. */
    Other(99);

    /**
     * Filled once at class initialization from every constant. Codes must be unique, or a later
     * put replaces an earlier one. The codes are not contiguous (Other is 99), so lookup goes by
     * code, not by ordinal.
     */
    private static SparseArray<CancelReason> valuesByCode = new SparseArray<>();

    static {
        for (CancelReason cr : CancelReason.values()) {
            valuesByCode.put(cr.code, cr);
        }
    }

    private int code;

    CancelReason(int code) {
        this.code = code;
    }

    public static CancelReason fromCode(int code) {
        CancelReason cr = valuesByCode.get(code);
        // Unknown codes map to BeforeCancel instead of null, so callers cannot tell an unknown
        // code from 0.
        return (cr != null) ? cr : BeforeCancel;
    }

    public int getCode() {
        return code;
    }
}
