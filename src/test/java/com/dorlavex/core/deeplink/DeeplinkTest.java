/*
 * Follows web links and app-index URIs through DeeplinkActivity, which must finish after handing
 * each link on, and checks the intent it starts: the screen class, the row ids in its extras and
 * the deeplink flag. The static open helpers are also used by other tests to turn a link into the
 * intent a screen receives. Tests then start that screen with the intent to check titles, arrivals
 * loaded from the feed and the handling of an unknown stop. A link cut short after a marker must
 * start nothing.
 */
package com.dorlavex.core.deeplink;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlavex.core.AppTest;
import com.dorlavex.core.MainActivity;
import com.dorlavex.core.R;
import com.dorlavex.core.f.stops.StopDetailActivity;
import com.dorlavex.core.f.wizard.RouteDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeeplinkTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** Resolves the link as the system does and hands it to DeeplinkActivity; returns what it starts. */
    public static Intent open(Intent link) {
        // Resolving through the package manager first checks that the manifest's intent filters
        // send the link to DeeplinkActivity.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(DeeplinkActivity.class.getName(), target.activityInfo.name);
        DeeplinkActivity activity = Robolectric.buildActivity(DeeplinkActivity.class, link).setup().get();
        // When DeeplinkActivity starts nothing, open returns null; the cut-short link test relies
        // on that.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    public static Intent open(String url) {
        return open(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private static TextView text(android.app.Activity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    @Test
    public void routeAndStopLinksOpenTheirArrivals() throws Exception {
        Intent route = open(AppIndexUriHelper.getUrlForRouteDetail("brooklyn", "B41", "B41_N", "1008", app));
        final RouteDetailActivity routeDetail = Robolectric.buildActivity(RouteDetailActivity.class, route).setup().get();
        assertEquals("B41 at Flatbush Av/Nostrand Av", text(routeDetail, R.id.labelRoute).getText().toString());
        idleUntil("route arrivals", new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) routeDetail.findViewById(R.id.listViewPredictions);
                // getCount includes header and footer rows, so only rows beyond them show that
                // arrivals came from the feed.
                return list.getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount();
            }
        });

        Intent stop = open(AppIndexUriHelper.getUrlForStopDetail("brooklyn", "1049", app));
        StopDetailActivity stopDetail = Robolectric.buildActivity(StopDetailActivity.class, stop).setup().get();
        assertEquals("Flatbush Av/Nostrand Av", text(stopDetail, R.id.stop_detail_stop_title).getText().toString());
        // Example: stop tag 1049 becomes stop row 49, just as tag 1008 becomes row 8 in the other
        // tests.
        assertEquals(49, stop.getLongExtra("stopRowId", 0));
    }

    @Test
    public void appIndexUrisParseBackToTheLinksScreens() throws Exception {
        // the app-index form, as the indexing service turns it into a link intent
        Intent route = open(Intent.parseUri(AppIndexUriHelper.getAppUriForRouteDetail(
                "brooklyn", "B44", "B44_S", "1049", app).toString(), Intent.URI_ANDROID_APP_SCHEME));
        // Example: route B44, direction B44_S and stop 1049 come through as routeId 2, directionId
        // 4 and stopRowId 49.
        assertEquals(RouteDetailActivity.class.getName(), route.getComponent().getClassName());
        assertEquals(2, route.getLongExtra("routeId", 0));
        assertEquals(4, route.getLongExtra("directionId", 0));
        assertEquals(49, route.getLongExtra("stopRowId", 0));
        assertTrue(route.getBooleanExtra("is this action a deeplink", false));

        Intent stop = open(Intent.parseUri(AppIndexUriHelper.getAppUriForStopDetail(
                "brooklyn", "1008", app).toString(), Intent.URI_ANDROID_APP_SCHEME));
        assertEquals(StopDetailActivity.class.getName(), stop.getComponent().getClassName());
        assertEquals(8, stop.getLongExtra("stopRowId", 0));
    }

    @Test
    public void unknownStopTakesTheCodesPath() throws Exception {
        // stop link: stop detail has no row, hands over to the main screen and closes (a device
        // then skips its start and resume)
        Intent stop = open(AppIndexUriHelper.getUrlForStopDetail("brooklyn", "9999", app));
        // Only create is run, because the screen finishes during onCreate after starting
        // MainActivity.
        ActivityController<StopDetailActivity> stopDetail = Robolectric.buildActivity(StopDetailActivity.class, stop).create();
        assertTrue(stopDetail.get().isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(stopDetail.get()).getNextStartedActivity().getComponent().getClassName());

        // route link: route detail shows the feed's error for the stop
        Intent route = open(AppIndexUriHelper.getUrlForRouteDetail("brooklyn", "B41", "B41_N", "9999", app));
        final RouteDetailActivity routeDetail = Robolectric.buildActivity(RouteDetailActivity.class, route).setup().get();
        idleUntil("error", new Callable<Boolean>() {
            public Boolean call() {
                return text(routeDetail, R.id.errorMessage).getVisibility() == View.VISIBLE;
            }
        });
        // The feed's error text is shown as is; its stop name reads null for the unknown stop.
        assertEquals("Stop \"null\" is not a valid stop for route \"B41\".",
                text(routeDetail, R.id.errorMessage).getText().toString());
    }

    @Test
    public void aLinkCutShortAfterAMarkerOpensNothing() {
        // The link ends right after the s marker with no stop tag, so DeeplinkActivity starts
        // nothing and open returns null.
        assertNull(open("http://transit-app.example/deeplink/a/brooklyn/s"));
    }
}
