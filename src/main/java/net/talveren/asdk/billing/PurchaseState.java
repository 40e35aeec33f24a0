package net.talveren.asdk.billing;

/**
 * The market's purchase state of an order: 0 purchased, 1 canceled, 2 refunded.
 */
public enum PurchaseState {
    /**
     * The declaration order maps the market's codes 0, 1 and 2 through values()[index], so it must
     * not change.
     */
    PURCHASED,
    CANCELED,
    REFUNDED;

    /** An unknown value counts as canceled. */
    public static PurchaseState valueOf(int index) {
        // Example: 2 gives REFUNDED, while 3 or -1 gives CANCELED.
        PurchaseState[] values = PurchaseState.values();
        if (index < 0 || index >= values.length) {
            return CANCELED;
        }
        return values[index];
    }
}
