package com.dorlavex.core;

import android.app.Activity;
import android.app.Application;

import com.dorlavex.core.openiab.InAppConfig;
import com.dorlavex.core.openiab.OnCheckInventoryListener;
import com.dorlavex.core.openiab.PurchaseManager;
import com.dorlavex.core.utils.MyFirebaseHelper;

/**
 * The application: asks the billing helper whether the remove-ads item is owned, keeps the
 * answer, and reports screen names to analytics.
 */
public class MyApplication extends Application {

    private static final String EVENT_SCREEN_VIEW = "screen_view";
    private static final String PARAM_SCREEN_NAME = "screen_name";

    private boolean inAppConfigInitialized = false;
    private PurchaseManager.PurchaseStatus purchaseStatus = PurchaseManager.PurchaseStatus.UNKNOWN;

    /**
     * The listener gets the status of the remove-ads item once the billing helper answers.
     */
    public void getPurchaseStatus(Activity activity, OnCheckInventoryListener listener) {
        // The store keys and sku mappings must be in place before the billing helper is built.
        if (!inAppConfigInitialized) {
            InAppConfig.init(this);
            inAppConfigInitialized = true;
        }
        PurchaseManager.getInstance(activity).checkInInventory(InAppConfig.SKU_PREMIUM_REMOVEAD, listener);
    }

    public void setPurchaseStatus(PurchaseManager.PurchaseStatus status) {
        purchaseStatus = status;
    }

    public void setScreenName(String screenName) {
        MyFirebaseHelper.logEvent(this, EVENT_SCREEN_VIEW, new BundleBuilder()
                .putString(PARAM_SCREEN_NAME, screenName)
                .create());
    }
}
