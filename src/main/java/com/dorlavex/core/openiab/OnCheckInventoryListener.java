package com.dorlavex.core.openiab;

/**
 * Answer of PurchaseManager.checkInInventory: whether the item is owned, not owned or unknown.
 */
public interface OnCheckInventoryListener {
    void isInInventory(PurchaseManager.PurchaseStatus status);
}
