// Stand-in for OpenIAB's IabHelper (in-app billing library): the listener types of the billing calls.
package org.onepf.oms.appstore.googleUtils;

public final class IabHelper {

    private IabHelper() {
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }
}
