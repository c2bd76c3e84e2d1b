/*
 * Loads a standard-size banner into a given AdView, with the ad unit id read from the app's string
 * resources.
 */
package com.dorlavex.core.utils;

import com.dorlavex.core.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdHelper {

    public static void showAd(AdView adView) {
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(adView.getContext().getString(R.string.banner_ad_unit_id));
        // The request carries no targeting or extras; the size and unit id set above must be in
        // place before loadAd.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
}
