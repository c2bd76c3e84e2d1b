// Stand-in for OpenIAB's SkuManager (in-app billing library): keeps each app SKU's name in each store.
package org.onepf.oms;

import java.util.HashMap;
import java.util.Map;

/**
 * A lazily made shared instance maps each SKU to its name in each store, and mapping a pair again
 * overwrites it.
 */
public final class SkuManager {

    private static SkuManager instance;

    private final Map<String, Map<String, String>> storeSkus = new HashMap<>();

    private SkuManager() {
    }

    public static synchronized SkuManager getInstance() {
        if (instance == null) {
            instance = new SkuManager();
        }
        return instance;
    }

    public void mapSku(String sku, String storeName, String storeSku) {
        Map<String, String> byStore = storeSkus.get(sku);
        if (byStore == null) {
            byStore = new HashMap<>();
            storeSkus.put(sku, byStore);
        }
        byStore.put(storeName, storeSku);
    }
}
