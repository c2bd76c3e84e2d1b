/*
 * Runs the app's main screen: a navigation drawer whose main rows swap feature fragments into
 * R.id.main_container, each tagged with its class name. On the first run after install a
 * background task queries the routes provider behind a blocking progress dialog, and only then
 * does startTheApp build the toolbar, drawer toggle, adapter and listeners; on later runs
 * startTheApp is called directly. Drawer, toggle and adapter fields stay null until startTheApp
 * has run. A long press stores the default feature in preferences and rebuilds the drawer, and
 * showDefaultFragment opens that feature at start. The activity also handles search and view
 * intents, a double back press to exit, and fragment callbacks that open detail screens.
 */
package com.dorlavex.core;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.dorlavex.core.f.fav.FavoritesFragment;
import com.dorlavex.core.f.hotstop.HotstopFragment;
import com.dorlavex.core.f.map.NearmeAmazonMapFragment;
import com.dorlavex.core.f.map.NearmeMapFragment;
import com.dorlavex.core.f.recent.RecentFragment;
import com.dorlavex.core.f.wizard.WizardRoutesListFragment;
import com.dorlavex.core.models.Direction;
import com.dorlavex.core.models.DrawerItem;
import com.dorlavex.core.models.Route;
import com.dorlavex.core.models.SavedItem;
import com.dorlavex.core.models.Stop;
import com.dorlavex.core.utils.ContentUriHelper;
import com.dorlavex.core.utils.Helper;
import com.dorlavex.core.utils.IntentHelper;
import com.dorlavex.core.utils.L;
import com.dorlavex.core.utils.SharedPreferenceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the navigation drawer and swaps the five main features into R.id.main_container.
 */
public class MainActivity extends BaseActivity implements
		DrawerAdapter.SearchDialogImplementor, ActionBarCallback, DrawerAdapterSelectionCallback,
        FavoritesFragment.OnFavoritesFragmentListener, WizardRoutesListFragment.RoutesListFragmentListener {

    /**
     * These ids are both the drawer item ids and the value saved under "default_feature". Changing
     * one orphans stored defaults.
     */
    public static final int ROUTES_DRAWERITEM = 36734330;
	public static final int NEARME_DRAWERITEM = 13298485;
	public static final int HOTSPOTS_DRAWERITEM = 223763487;
	public static final int FAVORITES_DRAWERITEM = 34034509;
	public static final int RECENT_DRAWERITEM = 5495456;

    /**
     * These view fields are only set in startTheApp, which on first run happens after the
     * background setup task, so anything using them must run after that.
     */
    private ListView mDrawerList;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerAdapter drawerAdapter;
	private Toolbar toolbar;
    /**
     * Only main rows act; item.id is the feature constant. The fragment's class name is used as
     * its tag, and getCurrentVisibleFragment finds fragments by that tag.
     */
    private AdapterView.OnItemClickListener drawerListItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            DrawerItem item = drawerAdapter.getItem(position);

            if (item.viewType == DrawerItem.VIEW_TYPE_MAIN) {

                final FragmentManager fm = getSupportFragmentManager();

                Fragment fragment = newFeatureFragment(item.id);

                if (fragment != null) {
                    fm.beginTransaction()
                            .replace(R.id.main_container, fragment, fragment.getClass().getName())
                            .commit();
                    mDrawerLayout.closeDrawers();
                }

            }

        }
    };
	/**
	 * The default is written only for main rows; the drawer rebuild and the toast below run for
	 * any row that reaches this listener.
	 */
	private AdapterView.OnItemLongClickListener drawerListItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

            DrawerItem item = drawerAdapter.getItem(position);

            // set default main feature
            if (item.viewType == DrawerItem.VIEW_TYPE_MAIN) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor ed = sp.edit();
                ed.putInt("default_feature", item.id);
                // commit writes synchronously, so the stored default is in place before
                // updateDrawer rebuilds the rows.
                ed.commit();
            }

            // highlight default main feature
            updateDrawer();

            Toast.makeText(getApplicationContext(), "Default set to " + item.title, Toast.LENGTH_SHORT).show();

            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }

    };

    private LocationManager manager;
	/**
	 * Created in onCreate but shown only during first-run setup; onPause dismisses it so it does
	 * not outlive the screen.
	 */
	private ProgressDialog pdStartup;

    /**
     * The whole list is rebuilt rather than patched because the default-feature flag is only
     * computed while getMainDrawerItems builds the rows.
     */
    private void updateDrawer() {
		List<DrawerItem> drawerItems = getDrawerItems();
		drawerAdapter.setDrawerItems(drawerItems);
        drawerAdapter.notifyDataSetChanged();
    }

    @Override
	protected void onResume() {
        L.log();
		super.onResume();

		// The GPS prompt appears on every resume, but only while at least one hotstop is stored.
		if (isAnyHotstopActive()) {
            buildAlertMessageIfNoGps();
        }

	}

	private boolean isAnyHotstopActive() {

		// True when SharedPreferenceHelper holds at least one stored hotstop.
		return SharedPreferenceHelper.getHotstops(this.getApplicationContext()).size() > 0;
	}

    @Override
	protected void onPause() {
        L.log();
		if (pdStartup != null && pdStartup.isShowing())
            pdStartup.dismiss();
		super.onPause();
	}

    /**
     * The toolbar found here is later handed to setSupportActionBar and the drawer toggle in
     * startTheApp.
     */
    @Override
    protected void doSetContentView() {
        setContentView(R.layout.main);
        initAdView((ViewGroup) findViewById(R.id.llAdViewContainer));
        toolbar = (Toolbar) findViewById(R.id.toolbar);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        L.log();
		super.onCreate(savedInstanceState);

		// Not cancelable, so the setup dialog cannot be dismissed before the task finishes.
		pdStartup = new ProgressDialog(this);
		pdStartup.setCancelable(false);
		if (SharedPreferenceHelper.isAppRunFirstTimeAfterInstall(this.getApplicationContext())) {
			new AsyncTask<Void, Void, Void>() {

                @Override
				protected void onPreExecute() {
					pdStartup.setTitle("First time setup");
					pdStartup.setMessage("Please wait while I setup the App");
					pdStartup.setIcon(getBaseContext().getResources().getDrawable(R.drawable.ic_launcher));
					pdStartup.show();

				}

                @Override
				protected Void doInBackground(Void... params) {
					// fetch routes during first time setup
					Cursor cursor = getContentResolver().query(
                            ContentUriHelper.getRouteUri(getApplicationContext()),
                            null,
                            null,
                            null,
                            null);
					if (cursor != null) cursor.close();
					return null;
				}

                @Override
				protected void onPostExecute(Void result) {
					// onPostExecute runs on the UI thread, so the views can be built here;
					// startTheApp also opens the drawer on first run through showDefaultFragment.
					pdStartup.dismiss();
					MainActivity.this.startTheApp();
					// open drawer to highlight the Nav button
					mDrawerLayout.openDrawer(Gravity.LEFT);
				}

            }.execute();
		} else {
            startTheApp();
		}

	}

	/**
	 * Must run before any use of mDrawerLayout, mDrawerList, mDrawerToggle or drawerAdapter, since
	 * it is the only place they are assigned.
	 */
	private void startTheApp() {

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.shadow, Gravity.LEFT);

        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        setSupportActionBar(toolbar);
        // ActionBarDrawerToggle ties together the proper interactions
		// between the sliding drawer and the toolbar's nav button
		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
        toolbar, /* toolbar whose nav button opens the drawer */
        R.string.drawer_open, /* "open drawer" description for accessibility */
        R.string.drawer_close /* "close drawer" description for accessibility */
		) {
            @Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				supportInvalidateOptionsMenu();
			}
            
            @Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				supportInvalidateOptionsMenu();
			}
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // activate home button

		getSupportActionBar().setTitle(
                getResources().getString(R.string.settings_default_agency_value_readable));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// The list is built before the adapter exists, so each row's default flag reflects the
		// stored preference at this moment.
		List<DrawerItem> drawerItems = getDrawerItems();

        drawerAdapter = new DrawerAdapter(getApplicationContext(), drawerItems, this);

        mDrawerList.setAdapter(drawerAdapter);

        mDrawerList.setOnItemClickListener(drawerListItemClickListener);

        mDrawerList.setOnItemLongClickListener(drawerListItemLongClickListener);

        // Needs mDrawerLayout already assigned, because on first run it opens the drawer.
        showDefaultFragment();
        mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	/**
	 * Does nothing while the GPS provider is on. Otherwise a dialog that cannot be cancelled by
	 * tapping outside offers the location settings screen, or just closes.
	 */
	public void buildAlertMessageIfNoGps() {

        manager = (android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (!manager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Alarm won't work without GPS. Turn on GPS or Delete the Alarm.")
                    .setCancelable(false)
                    .setPositiveButton("GPS Settings", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							MainActivity.this.startActivity(new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					})
                    .setNegativeButton("Show alarms", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
						}
					});
			final AlertDialog alert = builder.create();
			alert.show();
		}

    }

    @Override
	protected void onNewIntent(Intent intent) {
        L.log();
        super.onNewIntent(intent);

		// ACTION_SEARCH filters the routes list. For ACTION_VIEW
		// the data looks like .../route/12: the first segment is the category and the last is a
		// numeric id. parseLong throws if the id is not numeric, and other categories are ignored.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(android.app.SearchManager.QUERY);
			doMySearch(query);
		} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri detailuri = intent.getData();
			// An empty path makes get(0) throw.
			String category = detailuri.getPathSegments().get(0).toString();
			String id = detailuri.getLastPathSegment();

			if (category.equalsIgnoreCase("route")) {

				// Opens the wizard at the route's directions.
				IntentHelper.startRouteDetailActivity(getApplicationContext(), Long.parseLong(id));

			} else if (category.equalsIgnoreCase("stop")) {

				IntentHelper.startStopDetailActivity(getApplicationContext(), Long.parseLong(id));
			}

		}
	}

	/**
	 * Only a routes list found by its tag receives the query, through its filter box; any other
	 * visible fragment ignores it.
	 */
	private void doMySearch(String query) {
        L.log();
		Fragment currentFragment = getCurrentVisibleFragment();
		if (null != currentFragment && currentFragment instanceof WizardRoutesListFragment) {
			WizardRoutesListFragment listFragment = (WizardRoutesListFragment) currentFragment;
			((EditText) listFragment.getView().findViewById(R.id.editTextFilterRoutesListView)).setText(query);
		}
	}

	/**
	 * Reads the saved default feature id and shows its fragment; an id matching no feature shows
	 * the routes list.
	 */
	private void showDefaultFragment() {
        L.log();
        int defaultFeature = SharedPreferenceHelper.getDefaultFeature(getApplicationContext());
		FragmentTransaction fts = getSupportFragmentManager().beginTransaction();

		Fragment fragment = newFeatureFragment(defaultFeature);
		fts.replace(R.id.main_container, fragment, fragment.getClass().getName());
		fts.commit();
		// Runs the replace now instead of on a later main-loop pass, so the fragment is attached
		// before this method returns.
		getSupportFragmentManager().executePendingTransactions();
		// The first-run flag is cleared here, so later starts skip both the setup task and the
		// automatic drawer opening.
		if (SharedPreferenceHelper.isAppRunFirstTimeAfterInstall(this.getApplicationContext())) {
			// open drawer to highlight the Nav button
			mDrawerLayout.openDrawer(Gravity.LEFT);
			SharedPreferenceHelper.setAppRunFirstTime(getApplicationContext(), false);
		}
	}

	/**
	 * Unknown ids fall back to the routes list, so the fragment is never null. Near me uses the
	 * Amazon map on devices whose maker is Amazon.
	 */
	private Fragment newFeatureFragment(int featureId) {
		switch (featureId) {
		case HOTSPOTS_DRAWERITEM:
			return HotstopFragment.newInstance();
		case NEARME_DRAWERITEM:
			if ("Amazon".equalsIgnoreCase(Build.MANUFACTURER)) {
				return NearmeAmazonMapFragment.newInstance();
			}
			return NearmeMapFragment.newInstance();
		case FAVORITES_DRAWERITEM:
			return FavoritesFragment.newInstance();
		case RECENT_DRAWERITEM:
			return RecentFragment.newInstance();
		default:
			return WizardRoutesListFragment.newInstance();
		}
	}

	/**
	 * Each drawer switch replaces the container's fragment, so the first tag found is the shown
	 * one. Only these three tags are checked: favourites, recent and the Amazon map fragment are
	 * never found, and the method returns null for them.
	 */
	private Fragment getCurrentVisibleFragment() {
        L.log();
		FragmentManager fmgr = getSupportFragmentManager();
        String[] fragmentTags = {
				WizardRoutesListFragment.class.getName(), NearmeMapFragment.class.getName(),
                HotstopFragment.class.getName()
        };
        Fragment fragment;
		for (int i = 0; i < fragmentTags.length; i++) {
            String tag = fragmentTags[i];
            fragment = fmgr.findFragmentByTag(tag);
            if (fragment != null)
                return fragment;
        }
		return null;
	}

	/**
	 * Row order is fixed: the search row, then the main header and five features, then the app
	 * header. Adapter positions follow this order.
	 */
	private List<DrawerItem> getDrawerItems() {
        L.log();
		List<DrawerItem> drawerItems = new ArrayList<DrawerItem>();

		drawerItems.addAll(getSearchDrawerItems());
		drawerItems.addAll(getMainDrawerItems());
		drawerItems.addAll(getOtherDrawerItems());

		return drawerItems;
	}

    /**
     * Stays true for 2000 ms after a first back press. Press at 0 ms shows the toast; a press at
     * 1500 ms exits; a press at 2500 ms shows the toast again.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
	public void onBackPressed() {
		if (doubleBackToExitPressedOnce) {
			super.onBackPressed();
		} else {
			this.doubleBackToExitPressedOnce = true;
			Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

			// A Handler created here posts to the main thread, so the reset does not race with
			// onBackPressed.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					doubleBackToExitPressedOnce = false;
				}
			}, 2000);
		}

	}

	/**
	 * Builds the main header with id 0 and the five feature rows. Only the row whose id equals the
	 * stored default is marked; if the stored id matches no feature, no row is marked even though
	 * the routes list is shown.
	 */
	private List<DrawerItem> getMainDrawerItems() {
		List<DrawerItem> mainDrawerItems = new ArrayList<DrawerItem>();

        mainDrawerItems.add(new DrawerItem(
                0, getResources().getString(R.string.title_main_header),
                0, DrawerItem.VIEW_TYPE_HEADER));
        mainDrawerItems
                .add(new DrawerItem(ROUTES_DRAWERITEM, getResources().getString(R.string.title_routes),
                        R.drawable.ic_route,
                        DrawerItem.VIEW_TYPE_MAIN));
        mainDrawerItems.add(new DrawerItem(NEARME_DRAWERITEM, getResources().getString(R.string.title_near_me),
                R.drawable.ic_menu_map,
                DrawerItem.VIEW_TYPE_MAIN));
        mainDrawerItems.add(new DrawerItem(HOTSPOTS_DRAWERITEM, getResources()
                .getString(R.string.title_hotstops),
                R.drawable.ic_hotspot,
                DrawerItem.VIEW_TYPE_MAIN));
        mainDrawerItems.add(new DrawerItem(FAVORITES_DRAWERITEM, getResources().getString(R.string.title_favorites),
                android.R.drawable.star_big_on,
                DrawerItem.VIEW_TYPE_MAIN));
        mainDrawerItems.add(new DrawerItem(RECENT_DRAWERITEM, getResources().getString(R.string.title_recent),
                android.R.drawable.ic_menu_recent_history,
                DrawerItem.VIEW_TYPE_MAIN));
        int defaultFeature = SharedPreferenceHelper.getDefaultFeature(getApplicationContext());
        for (DrawerItem item : mainDrawerItems) {
            if (item.id == defaultFeature)
                item.isDefaultFeature = true;
            else
                item.isDefaultFeature = false;
		}
		return mainDrawerItems;
	}

	private List<DrawerItem> getSearchDrawerItems() {
		List<DrawerItem> searchDrawerItems = new ArrayList<DrawerItem>();

		// The search row has no title or icon, and id 0.
		searchDrawerItems.add(new DrawerItem(0, null, 0, DrawerItem.VIEW_TYPE_SEARCH));
		return searchDrawerItems;
	}

	private List<DrawerItem> getOtherDrawerItems() {

		List<DrawerItem> otherDrawerItems = new ArrayList<DrawerItem>();
		// A trailing header showing the app name and launcher icon, also with id 0.
		otherDrawerItems.add(new DrawerItem(0, getResources().getString(R.string.app_name),
                R.drawable.ic_launcher,
                DrawerItem.VIEW_TYPE_HEADER));
		return otherDrawerItems;
	}

    @Override
	protected void onPostCreate(Bundle savedInstanceState) {
        L.log();
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		if (mDrawerToggle != null) mDrawerToggle.syncState();
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        L.log();
		super.onCreateOptionsMenu(menu);
		// Returning true lets the menu be shown.
		return true;
	}

    @Override
	public void invokeOnSearchRequested() {
		// The drawer is closed before the system search UI opens.
		mDrawerLayout.closeDrawers();
		onSearchRequested();
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        L.log();
        L.log(item.getItemId());
        // The drawer toggle takes the home button; share and e-mail go to BaseActivity.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * Fragments report their feature by drawer constant; favourites and near me by their menu
     * ids, which stand for the same features.
     */
    @Override
    public void setDrawerItemSelection(int drawerItemId) {
        // Maps the two menu ids to the matching feature constants; any other value is taken as a
        // drawer constant.
        if (drawerItemId == R.id.nav_item_favorites) {
            drawerItemId = FAVORITES_DRAWERITEM;
        } else if (drawerItemId == R.id.navigation_item_near_me) {
            drawerItemId = NEARME_DRAWERITEM;
        }
        // Every row with a matching id is checked. Feature ids are unique among the rows, but the
        // headers and the search row all share id 0.
        for (int position = 0; position < drawerAdapter.getCount(); position++) {
            if (drawerAdapter.getItem(position).id == drawerItemId) {
                mDrawerList.setItemChecked(position, true);
            }
        }
    }

    /**
     * Saved rows store tags, so each tag is mapped to its row id before the detail screen gets it.
     */
    @Override
    public void onOpenSavedItem(SavedItem savedItem) {
        // The stop is looked up for both item types; route items also resolve their route and
        // direction tags to table row ids. Other itemType values open nothing.
        Stop stop = Helper.getInstance().getStopObjectForStopTag(savedItem.stopTag, this);
        if (savedItem.itemType.equals("route")) {
            Route route = Helper.getInstance().getRouteObjectForTag(this, savedItem.routeTag);
            Direction direction = Helper.getInstance().getDirectionObjectForTag(this, savedItem.directionTag);
            IntentHelper.startRouteDetailActivity(this, route._id, direction._id, stop._id);
        } else if (savedItem.itemType.equals("stop")) {
            IntentHelper.startStopDetailActivity(this, stop._id);
        }
    }

    @Override
    public void onRouteSelected(long routeTableId, View view) {
        IntentHelper.startRouteDetailActivity(this, routeTableId);
    }

    @Override
    public void onRoutePathImageSelected(long routeTableId) {
        // Passes this activity's class name along with the route id.
        IntentHelper.startRoutePathMapActivity(this, routeTableId, getClass().getName());
    }
}
