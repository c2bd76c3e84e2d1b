/*
 * Checks the intents sent by the share, e-mail and rate actions. Before each test a plain-text
 * ACTION_SEND target is registered with the shadow package manager, so sharing offers exactly that
 * one target. The share helper opens the share submenu, picks that target and returns the intent
 * delivered to it. The main screen shares the app's text and mails the developer through a
 * chooser. Route and stop screens reached by deep link share their own text and link. The route
 * screen's rate button opens the store page, and when nothing can open that page the app stays
 * marked as not rated.
 */
package com.dorlavex.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.SubMenu;
import android.widget.ListView;

import com.dorlavex.core.deeplink.AppIndexUriHelper;
import com.dorlavex.core.deeplink.DeeplinkTest;
import com.dorlavex.core.f.fav.FavoritesFragment;
import com.dorlavex.core.f.stops.StopDetailActivity;
import com.dorlavex.core.f.wizard.RouteDetailActivity;
import com.dorlavex.core.utils.SharedPreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Share the app, e-mail the developer, rate the app and share a route or stop link. */
public class ShareTest extends AppTest {

    /**
     * The component only has to match the sent intent's component in share.
     */
    private static final ComponentName MESSAGES = new ComponentName("com.example.messages", "com.example.messages.Share");

    /** A plain-text share target installed on the device. */
    @Before
    public void installShareTarget() {
        // The filter matches ACTION_SEND with type text/plain in the DEFAULT category, the form an
        // implicit plain-text share takes.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(MESSAGES);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(MESSAGES, filter);
    }

    private static Menu menuOf(final Activity activity) throws Exception {
        // The toolbar menu is filled in after creation, so the helper waits until the share item
        // exists.
        idleUntil("menu", new Callable<Boolean>() {
            public Boolean call() {
                return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_item_share) != null;
            }
        });
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Taps the share item, then the share target in its list; returns the intent the target gets. */
    private static Intent share(Activity activity) throws Exception {
        Menu menu = menuOf(activity);
        // Performing the share item opens its submenu of targets; with only the target registered
        // above, item 0 is that target.
        assertTrue(menu.performIdentifierAction(R.id.menu_item_share, 0));
        SubMenu targets = menu.findItem(R.id.menu_item_share).getSubMenu();
        assertTrue(targets.performIdentifierAction(targets.getItem(0).getItemId(), 0));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // Matching the component proves the intent went straight to the registered target rather
        // than to a chooser.
        assertEquals(MESSAGES, sent.getComponent());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent;
    }

    @Test
    public void mainMenuSharesTheAppAndMailsTheDeveloper() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // the first run sets the drawer up after its routes query
        idleUntil("drawer", new Callable<Boolean>() {
            public Boolean call() {
                return drawer.getAdapter() != null;
            }
        });
        // Clicks drawer position 5 with no view and id 0, then waits for the favorites fragment;
        // the share and e-mail items are checked on the menu shown with it.
        drawer.performItemClick(null, 5, 0);
        idleUntil("favorites", new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof FavoritesFragment;
            }
        });

        Intent shared = share(activity);
        assertEquals("Free android app for Brooklyn Bus.", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        // EXTRA_TEXT is the subject followed directly by the tagline, then two spaces and the
        // store link.
        assertEquals("Free android app for Brooklyn Bus.Get real-time arrival times.  "
                + "http://play.google.com/store/apps/details?id=com.dorlavex.brooklyn", shared.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(menuOf(activity).performIdentifierAction(R.id.menu_item_email, 0));
        // The e-mail item starts a chooser; the mail intent itself is nested under EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // message/rfc822 is the type that offers the intent to e-mail apps.
        assertEquals("message/rfc822", mail.getType());
        assertEquals("developer@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("regarding Brooklyn Bus app", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    private static RouteDetailActivity routeWithRateButton() throws Exception {
        // The link goes through DeeplinkActivity first, so the route screen gets the same intent a
        // tapped link would give it.
        Intent link = DeeplinkTest.open(AppIndexUriHelper.getUrlForRouteDetail("brooklyn", "B63", "B63_N", "1020",
                RuntimeEnvironment.getApplication()));
        final RouteDetailActivity activity = Robolectric.buildActivity(RouteDetailActivity.class, link).setup().get();
        // The rate button appears only after the screen has loaded, so the wait lasts until it is
        // in the view tree.
        idleUntil("rate button", new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.btn_rate_app) != null;
            }
        });
        return activity;
    }

    @Test
    public void rateButtonOpensTheAppsStorePage() throws Exception {
        RouteDetailActivity activity = routeWithRateButton();
        activity.findViewById(R.id.btn_rate_app).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page is opened through the market scheme, with the app's package as the id
        // parameter.
        assertEquals("market://details?id=com.dorlavex.brooklyn", store.getDataString());
    }

    @Test
    public void rateButtonWithoutAnAppStoreKeepsAskingToRate() throws Exception {
        RouteDetailActivity activity = routeWithRateButton();
        // checkActivities(true) makes startActivity fail when no activity resolves the intent, as
        // on a device with no store app; the rated flag must then stay false.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.btn_rate_app).performClick();
        assertFalse(SharedPreferenceHelper.hasRatedApp(activity));
    }

    @Test
    public void routeAndStopShareTheirLinks() throws Exception {
        Intent routeIntent = DeeplinkTest.open(AppIndexUriHelper.getUrlForRouteDetail("brooklyn", "B44", "B44_N", "1008",
                RuntimeEnvironment.getApplication()));
        // A route's share text is the agency in capitals, the stop title and the direction, then
        // on a new line a link built from the agency, route, direction and stop tags.
        Intent shared = share(Robolectric.buildActivity(RouteDetailActivity.class, routeIntent).setup().get());
        assertEquals("BROOKLYN Flatbush Av/Nostrand Av going north\n"
                + "http://transit-app.example/deeplink/a/brooklyn/r/B44/d/B44_N/s/1008", shared.getStringExtra(Intent.EXTRA_TEXT));

        Intent stopIntent = DeeplinkTest.open(AppIndexUriHelper.getUrlForStopDetail("brooklyn", "1049",
                RuntimeEnvironment.getApplication()));
        // A stop link carries only the agency and stop tag, so its shared link has no route or
        // direction parts.
        shared = share(Robolectric.buildActivity(StopDetailActivity.class, stopIntent).setup().get());
        assertEquals("BROOKLYN Flatbush Av/Nostrand Av going south\n"
                + "http://transit-app.example/deeplink/a/brooklyn/s/1049", shared.getStringExtra(Intent.EXTRA_TEXT));
    }
}
