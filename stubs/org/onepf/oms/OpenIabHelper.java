// Stand-in for OpenIAB's OpenIabHelper (in-app billing library). There is no app store here:
// setup succeeds, the inventory holds no purchase (so the app is unpaid), and a purchase flow ends
// without a purchase (a failure result, response 4 "item unavailable", goes to the listener).
//
// TEST_PURCHASES is the stand-in store's record of what the user owns. It starts empty. Only test
// code may add to it (e.g. TEST_PURCHASES.add(new Purchase("test", pkg, "sku_remove_ads", "1", 0)))
// to make the app paid, and should clear it afterwards; no main code touches it.
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenIabHelper {

    /** For tests only: the purchases the stand-in store reports as owned. Empty: the app is unpaid. */
    public static final List<Purchase> TEST_PURCHASES = new ArrayList<>();

    private static final int SETUP_NOT_STARTED = -1;
    private static final int SETUP_SUCCESSFUL = 0;

    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_ITEM_UNAVAILABLE = 4;

    public static class Options {

        public static class Builder {

            private final Options options = new Options();

            public Builder setStoreSearchStrategy(int strategy) {
                options.storeSearchStrategy = strategy;
                return this;
            }

            public Builder addStoreKeys(Map<String, String> storeKeys) {
                options.storeKeys.putAll(storeKeys);
                return this;
            }

            public Builder setVerifyMode(int verifyMode) {
                options.verifyMode = verifyMode;
                return this;
            }

            public Options build() {
                return options;
            }
        }

        private int storeSearchStrategy;
        private final Map<String, String> storeKeys = new HashMap<>();
        private int verifyMode;
    }

    private int setupState = SETUP_NOT_STARTED;

    // No store is searched and no key is checked: there is no store here.
    public OpenIabHelper(Context context, Options options) {
    }

    public int getSetupState() {
        return setupState;
    }

    public boolean setupSuccessful() {
        return setupState == SETUP_SUCCESSFUL;
    }

    public void startSetup(IabHelper.OnIabSetupFinishedListener listener) {
        setupState = SETUP_SUCCESSFUL;
        listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful."));
    }

    public void queryInventoryAsync(IabHelper.QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(RESPONSE_OK, "Inventory refresh successful."),
                new Inventory(TEST_PURCHASES));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   IabHelper.OnIabPurchaseFinishedListener listener) {
        listener.onIabPurchaseFinished(
                new IabResult(RESPONSE_ITEM_UNAVAILABLE, "No store here sells " + sku + "."), null);
    }

    /** No purchase activity is ever started here, so no result is ours to handle. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
