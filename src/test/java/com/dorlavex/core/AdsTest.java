/*
 * Starts screens under Robolectric, with and without an ad-removal purchase in OpenIabHelper's
 * static test list, and checks each screen's ad container. With nothing bought the container must
 * be visible and hold exactly one AdView; with the remove-ads SKU owned it must be gone and empty.
 * Some screen intents are built directly, and the rest are collected from the intents
 * IntentHelper's start methods queue on the shadowed application.
 */
package com.dorlavex.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.dorlavex.core.f.alarm.AlarmActivity;
import com.dorlavex.core.f.hotstop.HotstopChooseStopActivity;
import com.dorlavex.core.f.wizard.RouteDetailActivity;
import com.dorlavex.core.utils.IntentHelper;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The banner follows the purchase status the billing stand-in reports. */
public class AdsTest extends AppTest {

    /**
     * The purchase list is static and outlives a test, so clearing it keeps one test's purchase
     * from hiding the banner in the next test.
     */
    @After
    public void clearPurchases() {
        OpenIabHelper.TEST_PURCHASES.clear();
    }

    /**
     * Builds whichever activity class the intent's component names and runs only onCreate, so the
     * assertions see the container as it is left after create.
     */
    private static ViewGroup adContainerOf(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return (ViewGroup) Robolectric.buildActivity(screen, intent).create().get().findViewById(R.id.llAdViewContainer);
    }

    @Test
    public void unpaidAppShowsTheBannerOnEveryScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        List<Intent> screens = new ArrayList<Intent>();
        screens.add(new Intent(app, MainActivity.class));
        IntentHelper.startRouteDetailActivity(app, 1);
        IntentHelper.startStopDetailActivity(app, 8);
        IntentHelper.startVehiclesMapActivity(app, new String[]{"B41"}, 8, "AdsTest");
        IntentHelper.startRoutePathMapActivity(app, 1, "AdsTest");
        IntentHelper.startHelpActivity(app, "routes");
        // Drains the intents the five IntentHelper calls queued, in order; with the main screen
        // added above, that makes six.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            screens.add(started);
        }
        screens.add(new Intent(app, RouteDetailActivity.class).putExtra("routeId", 1L).putExtra("directionId", 1L).putExtra("stopRowId", 8L));
        screens.add(new Intent(app, HotstopChooseStopActivity.class));
        screens.add(new Intent(app, AlarmActivity.class).putExtra("triggered_hotstop_ids", new String[]{"1008"}));
        // Six collected intents plus the three built here give nine, so a helper that stops
        // queuing its intent fails here instead of quietly testing fewer screens.
        assertEquals(9, screens.size());

        for (Intent screen : screens) {
            ViewGroup ads = adContainerOf(screen);
            String name = screen.getComponent().getShortClassName();
            assertEquals(name, View.VISIBLE, ads.getVisibility());
            assertEquals(name, 1, ads.getChildCount());
            assertTrue(name, ads.getChildAt(0) instanceof AdView);
        }
    }

    @Test
    public void paidAppHidesTheBanner() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The purchase names this app's package and the sku_remove_ads SKU.
        OpenIabHelper.TEST_PURCHASES.add(new Purchase("test", app.getPackageName(), "sku_remove_ads", "1", 0));
        ViewGroup ads = adContainerOf(new Intent(app, MainActivity.class));
        assertEquals(View.GONE, ads.getVisibility());
        assertEquals(0, ads.getChildCount());
    }
}
