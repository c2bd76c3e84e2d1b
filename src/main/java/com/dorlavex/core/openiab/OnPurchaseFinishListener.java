/*
 * Callback pair reporting the result of a purchase started elsewhere.
 */
package com.dorlavex.core.openiab;

import org.onepf.oms.appstore.googleUtils.Purchase;

/**
 * Outcome of PurchaseManager.buy.
 */
public interface OnPurchaseFinishListener {
    void isSuccess(Purchase purchase);

    void isFailure();
}
