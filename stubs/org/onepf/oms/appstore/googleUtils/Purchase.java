// Stand-in for OpenIAB's Purchase (in-app billing library): a plain value for one owned item.
// The stand-in store sells nothing, so only test code creates one (see OpenIabHelper.TEST_PURCHASES).
package org.onepf.oms.appstore.googleUtils;

public final class Purchase {

    private final String appstoreName;
    private final String packageName;
    private final String sku;
    private final String orderId;
    private final int purchaseState;

    public Purchase(String appstoreName, String packageName, String sku, String orderId, int purchaseState) {
        this.appstoreName = appstoreName;
        this.packageName = packageName;
        this.sku = sku;
        this.orderId = orderId;
        this.purchaseState = purchaseState;
    }

    public String getAppstoreName() {
        return appstoreName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
