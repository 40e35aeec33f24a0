package net.talveren.asdk.billing.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the in-app billing helper's inventory (outside code): the purchases the market
 * holds as owned and not yet consumed.
 */
public class Inventory {
    List<Purchase> mPurchases = new ArrayList<Purchase>();

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchases);
    }
}
