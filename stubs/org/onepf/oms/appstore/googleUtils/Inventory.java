// Stand-in for OpenIAB's Inventory (in-app billing library): the purchases the user owns.
package org.onepf.oms.appstore.googleUtils;

import java.util.ArrayList;
import java.util.List;

public final class Inventory {

    private final List<Purchase> purchases;

    public Inventory(List<Purchase> purchases) {
        this.purchases = new ArrayList<>(purchases);
    }

    /** The purchase of the given SKU, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        for (Purchase purchase : purchases) {
            if (purchase.getSku().equals(sku)) {
                return purchase;
            }
        }
        return null;
    }
}
