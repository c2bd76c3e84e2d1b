/*
 * Holds one OpenIabHelper in a singleton, used to buy an item and to check whether an item is
 * owned. The helper is bound to the first Activity passed to getInstance. buy and checkInInventory
 * start its setup on demand before using it. Purchase outcomes reach OnPurchaseFinishListener and
 * inventory checks reach OnCheckInventoryListener as a PurchaseStatus. The hosting Activity must
 * forward onActivityResult to handleActivityResult for a launched purchase flow to complete.
 */
package com.dorlavex.core.openiab;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorlavex.core.BundleBuilder;
import com.dorlavex.core.utils.L;
import com.dorlavex.core.utils.firebase.MyEvent;

import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.util.Logger;

public class PurchaseManager {

	private static final String TAG = "PurchaseManager";

	/**
	 * UNKNOWN is reported when setup or the inventory query fails, whereas NOT_OWNED means the
	 * query succeeded but found no purchase.
	 */
	public enum PurchaseStatus{
		OWNED,
		NOT_OWNED,
		UNKNOWN
	}


	private static PurchaseManager instance;

	private OpenIabHelper mHelper;
	private Activity mActivity;

	private static final int BUY_REQUEST_CODE = 559751;

	/**
	 * Only the first call's activity is used; later calls return the existing instance and ignore
	 * their argument.
	 */
	public synchronized static PurchaseManager getInstance(final Activity activity){
		if(instance == null){
			instance = new PurchaseManager(activity);
		}
		return instance;
	}

	private PurchaseManager(final Activity activity){
		mActivity = activity;
		Logger.setLoggable(false);
		init();
	}

	private void init() {
		// Store keys come from InAppConfig.STORE_KEYS_MAP, which InAppConfig.init fills.
		final OpenIabHelper.Options options = new OpenIabHelper.Options.Builder().setStoreSearchStrategy(0)
				.addStoreKeys(InAppConfig.STORE_KEYS_MAP)
				.setVerifyMode(2).build();

		mHelper = new OpenIabHelper(mActivity, options);
	}


	public void buy(final Activity activity, final String sku, final OnPurchaseFinishListener listener) {
		// If setup has not succeeded yet, it is started here and the purchase launches only from
		// its callback on success. On setup failure the listener gets no call.
		if (mHelper.setupSuccessful()) {
			launchPurchase(activity, sku, listener);
		} else {
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(final IabResult result) {
					final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());
					firebaseAnalytics.logEvent("iab_setup_result", new BundleBuilder()
					.putInt(MyEvent.MyParam.IAB_RESULT_CODE, result.getResponse())
					.create());					
					
					if (result.isSuccess()) {
						launchPurchase(activity, sku, listener);
					}
				}
			});
		}
	}

	private void launchPurchase(final Activity activity, final String sku, final
	OnPurchaseFinishListener listener) {
		mHelper.launchPurchaseFlow(
				activity, 
				sku,
				BUY_REQUEST_CODE,
				new IabHelper.OnIabPurchaseFinishedListener() {
					@Override
					public void onIabPurchaseFinished(final IabResult result, final Purchase info) {
						// On success the caller is notified first, and the purchase details are
						// logged afterwards.
						if (result.isFailure()) {
							listener.isFailure();							
							
						} else {
							listener.isSuccess(info);
							
							final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());
							firebaseAnalytics.logEvent("iab_purchase_result", new BundleBuilder().putInt(MyEvent.MyParam.IAB_RESULT_CODE, result.getResponse())
									.putString("iab_package", info.getPackageName())
									.putString("iab_appstore", info.getAppstoreName())									
									.putString("iab_sku", info.getSku())									
									.putString("iab_order_id", info.getOrderId())									
									.putInt("iab_purchase_state", info.getPurchaseState())																									
									.create());							

						}
					}
				});
	}

	/**
	 * Maps an inventory query for one sku to a PurchaseStatus: a failed query gives UNKNOWN, a
	 * purchase record for the sku gives OWNED, and no record gives NOT_OWNED. A null listener is
	 * allowed and simply receives nothing.
	 */
	class MyQueryInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener {
		private String sku;
		private final OnCheckInventoryListener mOnCheckInventoryListener;

		public MyQueryInventoryFinishedListener(final String sku, final OnCheckInventoryListener onCheckInventoryListener) {
			this.sku = sku;
			mOnCheckInventoryListener = onCheckInventoryListener;
		}

		@Override
		public void onQueryInventoryFinished(final IabResult result, final Inventory inv) {
			if (result.isFailure()) {
				L.log("PurchaseManager onQueryInventoryFinished failed..purchaseStatus set to UNKNOWN");

				if(mOnCheckInventoryListener!=null){
					mOnCheckInventoryListener.isInInventory(PurchaseStatus.UNKNOWN);
				}
			} else {
				final Purchase premiumPurchase = inv.getPurchase(sku);
				if (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase)) {
					L.log("PurchaseManager onQueryInventoryFinished success: purchaseStatus OWNED");
					if(mOnCheckInventoryListener!=null){
						mOnCheckInventoryListener.isInInventory(PurchaseStatus.OWNED);
					}
				} else {
					L.log("PurchaseManager onQueryInventoryFinished success: purchaseStatus NOT_OWNED");
					if(mOnCheckInventoryListener!=null){
						mOnCheckInventoryListener.isInInventory(PurchaseStatus.NOT_OWNED);
					}
				}
			}
		}

		private boolean verifyDeveloperPayload(final Purchase premiumPurchase) {
			return true;
		}
	}

	public void checkInInventory(final String sku, final OnCheckInventoryListener onCheckInventoryListener){
		final MyQueryInventoryFinishedListener myQueryInventoryFinishedListener = 
				new MyQueryInventoryFinishedListener(sku, onCheckInventoryListener);

		L.log(sku);

		// setup state 3 means setup is still in progress
		if(mHelper != null && mHelper.getSetupState() != 3){

			if(mHelper.setupSuccessful()){
				L.log("setupSuccessful");
				mHelper.queryInventoryAsync(myQueryInventoryFinishedListener);

			} else {
				L.log("setup not Successful");

				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					@Override
					public void onIabSetupFinished(final IabResult result) {
						L.log(result.toString());
						// A setup failure is reported as UNKNOWN; on success the same inventory
						// query runs as in the already-set-up branch.
						if(result.isFailure()){
							L.log("PurchaseManager onQueryInventoryFinished failed..purchasestatus set to unknown");
							if(onCheckInventoryListener!=null){
								onCheckInventoryListener.isInInventory(PurchaseStatus.UNKNOWN);
							}
						} else {								
							mHelper.queryInventoryAsync(myQueryInventoryFinishedListener);
						}
					}
				});
			}
		} else {
			L.log("setup in progress");
		}
	}

	public void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Goes through the singleton field, which is this same object because the constructor is
		// private and getInstance creates only one. A false return, meaning the helper did not
		// recognise the request, is only logged.
		final boolean handled = instance.mHelper.handleActivityResult(requestCode, resultCode, data);
		if (!handled) {
			L.log("Helper did not handle the onActivityResult :(");
		}
	}

}
