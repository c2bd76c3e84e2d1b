package com.dorlavex.transitbus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.ShareActionProvider;
import android.widget.Toast;

import com.google.android.gms.location.Geofence;
import com.dorlavex.transitbus.favorites.FavoritesFragment;
import com.dorlavex.transitbus.nearme.NearmeMapFragment;
import com.dorlavex.transitbus.nearme.StopDetail;
import com.dorlavex.transitbus.reminder.hotspot.HotstopFragment;
import com.dorlavex.transitbus.reminder.hotspot.SimpleGeofenceStore;
import com.dorlavex.transitbus.routes.RouteDetailFragmentActivity;
import com.dorlavex.transitbus.routes.RoutesListFragment;
import com.dorlavex.transitbus.utilities.Helper;
import com.dorlavex.transitbus.utilities.L;
import com.dorlavex.transitcore.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the navigation drawer and swaps the four main features into R.id.main_container.
 */
public class Main extends FragmentActivity implements
		DrawerAdapter.SearchDialogImplementor,
        MyInterfaces.OnSearchMenuItemSelectedListener, MyInterfaces.OnShareMenuItemSelectedListener,
        MyInterfaces.OnHotstopActive {

    /**
     * These ids are both the drawer item ids and the value saved under "default_feature". Changing
     * one orphans stored defaults, and the literals in getMainDrawerItems must stay equal.
     */
    public static final int ROUTES_DRAWERITEM = 36734330;
	public static final int NEARME_DRAWERITEM = 13298485;
	public static final int HOTSPOTS_DRAWERITEM = 223763487;
	public static final int FAVORITES_DRAWERITEM = 34034509;

    private ListView mDrawerList;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerAdapter drawerAdapter;
	private ShareActionProvider mShareActionProvider;
    private AdapterView.OnItemClickListener drawerListItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            DrawerItem item = drawerAdapter.getItem(position);

            if (item.viewType == DrawerItem.VIEW_TYPE_MAIN) {

                final FragmentManager fm = getSupportFragmentManager();

                Fragment fragment;

                // getItemId widens the id to long, so it is cast back to compare with the int
                // constants.
                switch ((int) item.id) {

                    case HOTSPOTS_DRAWERITEM:

                        fragment = new HotstopFragment();

                        break;

                    case NEARME_DRAWERITEM:

                        fragment = new NearmeMapFragment();

                        break;

                    case FAVORITES_DRAWERITEM:

                        fragment = new FavoritesFragment();

                        break;

                    case ROUTES_DRAWERITEM:

                        fragment = new RoutesListFragment();

                        break;

                    default:
                        // Unknown ids fall back to the routes list, so fragment is never null
                        // below.
                        fragment = new RoutesListFragment();
                }

                if (fragment != null) {
                    // Fragments added here carry no tag, so getCurrentVisibleFragment does not
                    // find them.
                    fm.beginTransaction()
                            .replace(R.id.main_container, fragment)
                            .commit();
                    mDrawerLayout.closeDrawers();
                }

            }

        }
    };
	private AdapterView.OnItemLongClickListener drawerListItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

            // Only main rows change the stored default. The drawer is still rebuilt, and the press
            // consumed, for every row.
            DrawerItem item = drawerAdapter.getItem(position);

            // set default main feature
            if (item.viewType == DrawerItem.VIEW_TYPE_MAIN) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor ed = sp.edit();
                ed.putInt("default_feature", item.id);
                ed.commit();
            }

            // highlight default main feature
            updateDrawer();

            Toast.makeText(getApplicationContext(), "Default set to " + item.title, Toast.LENGTH_SHORT).show();

            return true;
        }

    };

    private LocationManager manager;
	private ProgressDialog pdStartup;

    /**
     * Rebuilds the rows so the default marker moves to the newly stored feature.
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

		// The GPS prompt appears on every resume, but only while at least one geofence is stored.
		if (isAnyHotstopActive()) {
            buildAlertMessageIfNoGps();
        }

	}

	private boolean isAnyHotstopActive() {

		SimpleGeofenceStore store = new SimpleGeofenceStore(this.getApplicationContext());
		List<Geofence> allGeofence = store.getAllGeofence();
		return allGeofence.size() > 0;
	}

    @Override
	protected void onPause() {
        L.log();
		// Dismiss before pausing so the startup dialog is not left showing once the activity
		// leaves the foreground.
		if (pdStartup != null && pdStartup.isShowing())
            pdStartup.dismiss();
		super.onPause();
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        L.log();
		super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

		pdStartup = new ProgressDialog(this);
		pdStartup.setCancelable(false);
		// On first run the routes query runs off the main thread behind a non-cancelable dialog.
		// Drawer and fragment setup wait until it finishes. Later runs set up at once.
		if (Helper.isAppRunFirstTimeAfterInstall(this.getApplicationContext())) {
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
					getContentResolver().query(
                            CLocal.ContentUri.getRouteUri(getApplicationContext()),
                            null,
                            null,
                            null,
                            null);
					return null;
				}

                @Override
				protected void onPostExecute(Void result) {
					pdStartup.dismiss();
					// 3 is Gravity.LEFT, the same edge used for the drawer shadow.
					Main.this.startTheApp();
					// open drawer to highlight the Nav button
					mDrawerLayout.openDrawer(3);
				}

            }.execute();
		} else {
            startTheApp();
		}

	}

	/**
	 * mDrawerLayout, mDrawerToggle and drawerAdapter stay null until this runs. On first run that
	 * is only after the background query, so code using them before then has nothing to work with.
	 */
	private void startTheApp() {

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.shadow, 3);

        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        // ActionBarDrawerToggle ties together the proper interactions
		// between the sliding drawer and the action bar app icon
		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
        R.drawable.ic_drawer, /*
								 * nav drawer image to replace 'Up' caret
								 */
        R.string.drawer_open, /* "open drawer" description for accessibility */
        R.string.drawer_close /* "close drawer" description for accessibility */
		) {
            @Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				invalidateOptionsMenu();
			}
            
            @Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				invalidateOptionsMenu();
			}
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // activate home button

		getActionBar().setTitle(
                getResources().getString(R.string.settings_default_agency_value_readable));

        getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		List<DrawerItem> drawerItems = getDrawerItems();

        drawerAdapter = new DrawerAdapter(getApplicationContext(), drawerItems, this);

        mDrawerList.setAdapter(drawerAdapter);

        mDrawerList.setOnItemClickListener(drawerListItemClickListener);

        mDrawerList.setOnItemLongClickListener(drawerListItemLongClickListener);

        // Must come after mDrawerLayout is assigned, since showDefaultFragment may open the
        // drawer.
        showDefaultFragment();
        mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

    @Override
	public void buildAlertMessageIfNoGps() {

        // Only the GPS provider is checked; network location does not count. The dialog can be
        // left only through its buttons, and "Show alarms" just dismisses it.
        manager = (android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (!manager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Alarm won't work without GPS. Turn on GPS or Delete the Alarm.")
                    .setCancelable(false)
                    .setPositiveButton("GPS Settings", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							Main.this.startActivity(new Intent(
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

    private String getSuggestionAuthority() {
        // Must equal the authority declared by the suggestions provider. Mode 1 passed below is
        // DATABASE_MODE_QUERIES and must match that provider's mode.
        return getApplicationContext().getPackageName() + ".providerMysuggestionProvider";
    }

    @Override
	protected void onNewIntent(Intent intent) {
        L.log();
        super.onNewIntent(intent);

		// ACTION_SEARCH saves the query as a recent suggestion and then searches. For ACTION_VIEW
		// the data looks like .../route/12: the first segment is the category and the last is a
		// numeric id. parseInt throws if the id is not numeric, and other categories are ignored.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
					getSuggestionAuthority(), 1);
			suggestions.saveRecentQuery(query, null);
			doMySearch(query);
		} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri detailuri = intent.getData();
			String category = detailuri.getPathSegments().get(0).toString();
			String id = detailuri.getLastPathSegment();

			if (category.equalsIgnoreCase("route")) {

				Intent i = new Intent(getApplicationContext(),
						RouteDetailFragmentActivity.class);
                i.putExtra("routeId", Integer.parseInt(id));
                startActivity(i);

			} else if (category.equalsIgnoreCase("stop")) {

				Intent ii = new Intent(getApplicationContext(), StopDetail.class);
                ii.putExtra("stopId", Integer.parseInt(id));
                startActivity(ii);
			}

		}
	}

	/**
	 * Only a routes list found by its tag receives the query; any other visible fragment ignores
	 * it.
	 */
	private void doMySearch(String query) {
        L.log();
		Fragment currentFragment = getCurrentVisibleFragment();
		if (null != currentFragment && currentFragment instanceof RoutesListFragment) {
			RoutesListFragment listFragment = (RoutesListFragment) currentFragment;
			listFragment.searchQuery(query);
		}
	}

	private void showDefaultFragment() {
        L.log();
        // Same key and default as getMainDrawerItems. A missing or unknown value shows the routes
        // list.
        int defaultFeature = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(
                "default_feature", ROUTES_DRAWERITEM);
		FragmentTransaction fts = getSupportFragmentManager().beginTransaction();

		switch (defaultFeature) {
		case HOTSPOTS_DRAWERITEM:
			// Tagged with the class name so getCurrentVisibleFragment can find it.
			fts.replace(R.id.main_container, new HotstopFragment(),
                    HotstopFragment.class.getName());
            break;

		case NEARME_DRAWERITEM:
			fts.replace(R.id.main_container, new NearmeMapFragment(),
                    NearmeMapFragment.class.getName());
            break;

		case FAVORITES_DRAWERITEM:
			fts.replace(R.id.main_container, new FavoritesFragment(),
                    FavoritesFragment.class.getName());
            break;

		case ROUTES_DRAWERITEM:
			fts.replace(R.id.main_container, new RoutesListFragment(),
                    RoutesListFragment.class.getName());
            break;

		default:
			fts.replace(R.id.main_container, new RoutesListFragment(),
                    RoutesListFragment.class.getName());
            break;
		}
		fts.commit();
		// Runs the commit now so the fragment is attached and findable by tag before this returns.
		getSupportFragmentManager().executePendingTransactions();
		if (Helper.isAppRunFirstTimeAfterInstall(this.getApplicationContext())) {
			// open drawer to highlight the Nav button
			mDrawerLayout.openDrawer(3);
		}
	}

	private Fragment getCurrentVisibleFragment() {
        L.log();
		FragmentManager fmgr = getSupportFragmentManager();
        // Tags are checked in this order and the first present wins. FavoritesFragment is not
        // listed, so it is never returned.
        String[] fragmentTags = {
				RoutesListFragment.class.getName(), NearmeMapFragment.class.getName(),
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
	 * Row order is fixed: the search row, then the main header and four features, then the app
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

    boolean doubleBackToExitPressedOnce = false;

    @Override
	public void onBackPressed() {
		// A second back press within 2000 ms exits. The posted runnable clears the flag after
		// that.
		if (doubleBackToExitPressedOnce) {
			super.onBackPressed();
		} else {
			this.doubleBackToExitPressedOnce = true;
			Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					doubleBackToExitPressedOnce = false;
				}
			}, 2000);
		}

	}

	private List<DrawerItem> getMainDrawerItems() {
		List<DrawerItem> mainDrawerItems = new ArrayList<DrawerItem>();

        mainDrawerItems.add(new DrawerItem(
                0, getResources().getString(R.string.title_main_header),
                0, DrawerItem.VIEW_TYPE_HEADER));
        // The literal ids must equal the *_DRAWERITEM constants, because clicks and the stored
        // default switch on them.
        mainDrawerItems
                .add(new DrawerItem(36734330, getResources().getString(R.string.title_routes),
                        R.drawable.ic_route,
                        DrawerItem.VIEW_TYPE_MAIN));
        mainDrawerItems.add(new DrawerItem(13298485, getResources().getString(R.string.title_near_me),
                R.drawable.ic_menu_map,
                DrawerItem.VIEW_TYPE_MAIN));
        mainDrawerItems.add(new DrawerItem(223763487, getResources()
                .getString(R.string.title_hotstops),
                R.drawable.ic_hotspot,
                DrawerItem.VIEW_TYPE_MAIN));
        mainDrawerItems.add(new DrawerItem(34034509, getResources().getString(R.string.title_favorites),
                android.R.drawable.star_big_on,
                DrawerItem.VIEW_TYPE_MAIN));
        int defaultFeature = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext())
				.getInt("default_feature", ROUTES_DRAWERITEM);
        // Only the row whose id equals the stored default is flagged; every other row is reset to
        // false.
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

		searchDrawerItems.add(new DrawerItem(0, null, 0, DrawerItem.VIEW_TYPE_SEARCH));
		return searchDrawerItems;
	}

	private List<DrawerItem> getOtherDrawerItems() {

		List<DrawerItem> otherDrawerItems = new ArrayList<DrawerItem>();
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
		return true;
	}

    @Override
	public void invokeOnSearchRequested() {
		mDrawerLayout.closeDrawers();
		onSearchRequested();
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        L.log();
        L.log(item.getItemId());
        // Only the drawer toggle handles items, so anything other than the home button returns
        // false.
        return mDrawerToggle.onOptionsItemSelected(item);
    }

    @Override
	public void shareMenuItemClicked(MenuItem itemShare) {
        L.log();
        // The share intent is applied only if the item provides a ShareActionProvider.
        mShareActionProvider = (ShareActionProvider) itemShare.getActionProvider();
		mShareActionProvider.setShareHistoryFileName("custom_share_history.xml");

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		String msg = "Free android app for "
				+ getResources().getString(R.string.settings_default_agency_value_readable) + ".";
        String extratext = "Get real-time arrival times. ";
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, msg);
        shareIntent.putExtra(Intent.EXTRA_TEXT, msg + extratext
				+ " http://play.google.com/store/apps/details?id=" + getPackageName());
		setShareIntent(shareIntent);

	}

	private void setShareIntent(Intent shareIntent) {
        L.log();
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
	}

    @Override
	public void searchMenuItemClicked(MenuItem item) {
        L.log();
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) item.getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		// Shows the search field expanded instead of as an icon.
		searchView.setIconifiedByDefault(false);
	}

}
