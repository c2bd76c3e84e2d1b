/*
 * Drives MainActivity through its navigation drawer under Robolectric. The first start lists
 * routes and the drawer's features, each drawer row swaps its fragment into the main container and
 * becomes the checked row, and a long press stores the feature opened at the next start. The GPS
 * alert appears only when a hotstop is saved and GPS is off. Helpers start the activity and wait
 * for the drawer's adapter, find drawer rows by title, and flush pending fragment transactions
 * before reading the container.
 */
package com.dorlavex.core;

import android.content.Context;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlavex.brooklyn.R;
import com.dorlavex.core.f.fav.FavoritesFragment;
import com.dorlavex.core.f.hotstop.HotstopFragment;
import com.dorlavex.core.f.map.NearmeMapFragment;
import com.dorlavex.core.f.recent.RecentFragment;
import com.dorlavex.core.f.wizard.WizardRoutesListFragment;
import com.dorlavex.core.models.DrawerItem;
import com.dorlavex.core.models.Hotstop;
import com.dorlavex.core.utils.Helper;
import com.dorlavex.core.utils.SharedPreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTest {

    /**
     * The drawer's adapter is only set after the main looper has run, so start waits for it;
     * callers can use the drawer as soon as start returns.
     */
    private MainActivity start() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil("the drawer", new Callable<Boolean>() {
            public Boolean call() {
                return drawer(activity).getAdapter() != null;
            }
        });
        return activity;
    }

    private static ListView drawer(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.left_drawer);
    }

    /**
     * Fragment transactions are committed asynchronously; executing the pending ones first makes
     * the container show the fragment from the latest click.
     */
    private static Fragment shown(MainActivity activity) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /**
     * Finding rows by title keeps the tests independent of row order; an unknown title fails the
     * test instead of returning an index.
     */
    private static int rowOf(ListView drawer, String title) {
        for (int i = 0; i < drawer.getCount(); i++) {
            if (title.equals(((DrawerItem) drawer.getItemAtPosition(i)).title)) {
                return i;
            }
        }
        throw new AssertionError("no drawer row " + title);
    }

    @Test
    public void startShowsRoutesFromTheAssetAndTheDrawer() throws Exception {
        final MainActivity activity = start();
        idleUntil("routes", new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) activity.findViewById(android.R.id.list);
                // The wait ends once the list shows the three routes the test data holds, and not
                // before.
                return list != null && list.getCount() == 3;
            }
        });
        ListView routes = (ListView) activity.findViewById(android.R.id.list);
        // Inflating row 0 through the adapter checks the bound route name without the list having
        // to lay out.
        TextView first = (TextView) routes.getAdapter().getView(0, null, routes).findViewById(R.id.textViewRouteName);
        assertEquals("B41 Flatbush Av", first.getText().toString());
        assertTrue(shown(activity) instanceof WizardRoutesListFragment);

        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < drawer(activity).getCount(); i++) {
            titles.add(((DrawerItem) drawer(activity).getItemAtPosition(i)).title);
        }
        assertTrue(titles.containsAll(java.util.Arrays.asList("Routes", "Near me", "Hotstops", "Favorites", "Recent")));
        // the first run opens the drawer once, then is over
        assertFalse(SharedPreferenceHelper.isAppRunFirstTimeAfterInstall(activity));
    }

    @Test
    public void eachDrawerItemOpensItsFeatureAndIsChecked() throws Exception {
        MainActivity activity = start();
        ListView drawer = drawer(activity);
        // Routes comes last, so each pass switches away from the fragment the previous pass left,
        // and the last pass returns to the first screen.
        Object[][] features = {
                {"Favorites", FavoritesFragment.class}, {"Recent", RecentFragment.class},
                {"Hotstops", HotstopFragment.class}, {"Near me", NearmeMapFragment.class},
                {"Routes", WizardRoutesListFragment.class}};
        for (Object[] feature : features) {
            int row = rowOf(drawer, (String) feature[0]);
            drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, drawer.getItemIdAtPosition(row));
            // The condition is true at once, so this runs the main looper a single time before the
            // fragment is checked.
            idleUntil((String) feature[0], new Callable<Boolean>() {
                public Boolean call() {
                    return true;
                }
            });
            assertEquals(feature[1], shown(activity).getClass());
            // favourites and near me report themselves by menu id, the others by drawer constant
            assertEquals((String) feature[0], row, drawer.getCheckedItemPosition());
        }
    }

    @Test
    public void longPressSetsTheDefaultFeatureOpenedAtTheNextStart() throws Exception {
        MainActivity activity = start();
        ListView drawer = drawer(activity);
        int row = rowOf(drawer, "Favorites");
        // Calls the long-click listener directly with a null view, so only the position and id
        // reach the handler.
        drawer.getOnItemLongClickListener().onItemLongClick(drawer, null, row, drawer.getItemIdAtPosition(row));
        assertEquals(MainActivity.FAVORITES_DRAWERITEM, SharedPreferenceHelper.getDefaultFeature(activity));
        assertTrue(((DrawerItem) drawer.getItemAtPosition(rowOf(drawer, "Favorites"))).isDefaultFeature);

        // A second start reads the stored default and opens favorites instead of routes.
        assertTrue(shown(start()) instanceof FavoritesFragment);
    }

    @Test
    public void gpsPromptOnlyWhileAHotstopIsStored() throws Exception {
        start();
        // only the first run's progress dialog, long dismissed
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        List<Hotstop> hotstops = new ArrayList<Hotstop>();
        // Stop row 1 is wrapped as a Hotstop and stored before the second start, so the check made
        // at that start finds it.
        hotstops.add(new Hotstop(Helper.getInstance().getStopObjectForRowId(1, RuntimeEnvironment.getApplication())));
        SharedPreferenceHelper.setHotstops(RuntimeEnvironment.getApplication(), hotstops);
        // GPS off through the LocationManager shadow, together with the stored hotstop, is the
        // case that must make the next start show the alert.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Alarm won't work without GPS. Turn on GPS or Delete the Alarm.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
