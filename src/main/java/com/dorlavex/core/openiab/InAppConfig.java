/*
 * Registers OpenIAB store keys and per-store SKU mappings for the remove-ads item. init fills
 * STORE_KEYS_MAP and maps SKU_PREMIUM_REMOVEAD to each store's own item id. PurchaseManager passes
 * STORE_KEYS_MAP into its helper options when it is first created, so init should run before that.
 */
package com.dorlavex.core.openiab;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dorlavex.core.R;

import java.util.HashMap;
import java.util.Map;

import org.onepf.oms.SkuManager;

public class InAppConfig  {
	
	public static final String SKU_PREMIUM_REMOVEAD = "sku_remove_ads";
	/**
	 * Builds a fresh map from agency tag to that agency's Samsung item id on each call.
	 */
	private static HashMap<String, String> createAllSamsungItems() {
		HashMap<String, String> samsungItemsForAllAgencies = new HashMap<String, String>();
		samsungItemsForAllAgencies.put("ttc", 			"100000104945/remove_ad_ttc");
		samsungItemsForAllAgencies.put("actransit", 	"100000105150/remove_ad_actransit");				
		samsungItemsForAllAgencies.put("chapel-hill", 	"100000105233/remove_ad_chapel_hill");
		samsungItemsForAllAgencies.put("sf-muni", 		"100000105239/remove_ad_sf_muni");
		samsungItemsForAllAgencies.put("art", 			"100000105240/remove_ad_art");				
		samsungItemsForAllAgencies.put("jtafla", 		"100000105241/remove_ad_jtafla");				
		return samsungItemsForAllAgencies;					
	}
	public static final Map<String, String> STORE_KEYS_MAP = new HashMap<String, String>();

	@SuppressLint("DefaultLocale")
	public static void init(final Context context){
		STORE_KEYS_MAP.put("com.google.play", GOOGLE_PLAY_KEY);
		String sku_remove_ad = "sku_remove_ads";
		
		SkuManager.getInstance().mapSku(SKU_PREMIUM_REMOVEAD, "com.amazon.apps", sku_remove_ad);
		HashMap<String, String> allSamsungItems = createAllSamsungItems();
		String thisAgency = context.getResources().getString(R.string.settings_default_agency_value);
		// Only agencies listed in the map get a Samsung mapping; for any other agency the Samsung
		// store has no remove-ads SKU mapped.
		if(allSamsungItems.containsKey(thisAgency)){
			String sku_value_samsung = allSamsungItems.get(thisAgency.toLowerCase());						
			SkuManager.getInstance().mapSku(SKU_PREMIUM_REMOVEAD, "com.samsung.apps", sku_value_samsung);
		}									
			
	}
	
	/**
	 * Private constructor: the class offers only static members.
	 */
	private InAppConfig(){
		
	}
	
	
	/*
	 * OpenIAB-specific code
	 */
	
	private static final String GOOGLE_PLAY_KEY = 
			"YOUR_GOOGLE_PLAY_PUBLIC_KEY";

}
