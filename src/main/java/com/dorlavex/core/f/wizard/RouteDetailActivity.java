/*
 * Shows live arrival predictions, a map and a favorite toggle for one route, direction and stop,
 * which it rebuilds from database ids taken from the launching intent or from saved state.
 * setupView builds the header, the map fragment and the empty prediction list, then starts the
 * first loadPrediction. Each successful load schedules a one-shot alarm 15 seconds later that
 * broadcasts broadcastAction; the receiver registered in onResume catches it and loads again, so
 * refreshes repeat only between onResume and onPause. Swipe, the refresh menu item and that
 * receiver all run the same pair of steps: reload predictions, then refresh vehicle markers once
 * the map is ready. Each visit is stored as a recent item, the checkbox adds or removes a favorite
 * in shared preferences, and App Indexing is started on resume and ended on pause.
 */
package com.dorlavex.core.f.wizard;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorlavex.core.BaseActivity;
import com.dorlavex.core.BundleBuilder;
import com.dorlavex.core.R;
import com.dorlavex.core.deeplink.AppIndexUriHelper;
import com.dorlavex.core.f.shared.PredictionAdapter;
import com.dorlavex.core.f.shared.TagListener;
import com.dorlavex.core.f.shared.asynctasks.LoadVehicleLocationsHelper;
import com.dorlavex.core.f.shared.asynctasks.PredictionsAsyncTask;
import com.dorlavex.core.f.shared.asynctasks.PredictionsResult;
import com.dorlavex.core.models.Direction;
import com.dorlavex.core.models.Prediction;
import com.dorlavex.core.models.RecentItem;
import com.dorlavex.core.models.Route;
import com.dorlavex.core.models.SavedItem;
import com.dorlavex.core.models.Stop;
import com.dorlavex.core.utils.BitmapHelper;
import com.dorlavex.core.utils.ConnectivityHelper;
import com.dorlavex.core.utils.ContentUriHelper;
import com.dorlavex.core.utils.Helper;
import com.dorlavex.core.utils.IntentHelper;
import com.dorlavex.core.utils.L;
import com.dorlavex.core.utils.SharedPreferenceHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Implements TagListener so that onGetTag can hand out TAG.
 */
public class RouteDetailActivity extends BaseActivity implements TagListener {

    public final String TAG = "RouteDetailActivity";

    /**
     * mRoute, mStop and mDirection are looked up by row id in onCreate and onRestoreInstanceState,
     * and onSaveInstanceState writes their _id values back under "routeId", "stopRowId" and
     * "directionId".
     */
    private Route mRoute;

    private Stop mStop;

    private Direction mDirection;

    private ListView mPredictionListView;

    private View mProgressView;

    private SwipeRefreshLayout mSwipeToRefreshLayout;

    private PredictionAdapter mPredictionAdapter;

    /**
     * Assigned a new fragment in each setupView call and committed into flMapContainer; the
     * refresh paths check it for null before asking for the map.
     */
    private SupportMapFragment mapFragment;

    private TextView tvTitle;

    private CheckBox mCheckBoxIsFavorite;

    private TextView tvErrorTextView;

    private ImageButton mMapMaximize;

    private ImageView imageViewRoute;

    // client used to interact with Google APIs   for   App  Indexing
    private GoogleApiClient mClient;

    // App Indexing action for this screen
    private Action indexingAction;

    /**
     * The same string is both the IntentFilter action for receiver and the action of the alarm's
     * broadcast Intent, so the alarm reaches the receiver only while the two match.
     */
    private String broadcastAction = "com.yourcompany.yourapp.SOME_ACTION";

    /**
     * Built on the first updateVehiclesOnMap call with that call's map, agency tag and route tags;
     * later calls reuse it, so their arguments are not applied to it again.
     */
    private LoadVehicleLocationsHelper loadVehicleLocationHelper;

    private String agencyTag;

    /**
     * Filled lazily in setupView, so Helper.getAgencyString runs at most once per activity
     * instance.
     */
    private String agency;

    /**
     * Used with the same action on every scheduleNextAlarm call, so PendingIntent.getBroadcast
     * returns a matching PendingIntent and AlarmManager.set replaces the pending alarm instead of
     * adding a second one.
     */
    private static final int BROADCAST_REQUESTCODE = 333213;


    /**
     * Inflates the layout and binds the toolbar, header views, list, progress view, error text and
     * swipe container that the rest of the class reads from its fields.
     */
    @Override
    public void doSetContentView() {
        setContentView(R.layout.activity_route_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        tvTitle = (TextView) findViewById(R.id.labelRoute);

        mCheckBoxIsFavorite = (CheckBox) findViewById(R.id.checkbox_star_route_detail);

        ImageButton mMapRouteButton = (ImageButton) findViewById(R.id.imageButtonRouteDetail);
        mMapRouteButton.setOnClickListener(mapRouteButtonListener);

        mPredictionListView = (ListView) findViewById(R.id.listViewPredictions);
        mProgressView = findViewById(R.id.progressView);
        tvErrorTextView = (TextView) findViewById(R.id.errorMessage);

        mSwipeToRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeToRefreshLayout.setOnRefreshListener(onSwipeRefreshListener);
        // Sets how far the user must pull before onSwipeRefreshListener fires.
        mSwipeToRefreshLayout.setDistanceToTriggerSync(52);

        imageViewRoute = (ImageView) findViewById(R.id.imageViewRoute);

        mMapMaximize = (ImageButton) findViewById(R.id.btnMaximize);

    }

    /**
     * Saved state takes priority over intent extras; in both cases the three objects are loaded
     * before setupView and saveRouteAsRecent, which both dereference them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.log();

        ViewGroup adViewContainer = (ViewGroup) findViewById(R.id.llAdViewContainer);
        initAdView(adViewContainer);

        // A non-null bundle means the activity is being recreated, and the ids come from what
        // onSaveInstanceState stored.
        if (savedInstanceState != null) {
            long routeId = savedInstanceState.getLong("routeId");
            long directionId = savedInstanceState.getLong("directionId");
            long stopRowId = savedInstanceState.getLong("stopRowId");

            mRoute = Helper.getInstance().getRouteObject(RouteDetailActivity.this, routeId);
            mStop = Helper.getInstance().getStopObjectForRowId(stopRowId, RouteDetailActivity.this);
            mDirection = Helper.getInstance().getDirectionObjectForId(this, directionId);

        } else {
            // Initialize the member variables from the bundle data
            Intent i = getIntent();
            // Missing extras default to 0, and that 0 is passed to the Helper lookups as it
            // stands.
            long routeId = i.getLongExtra("routeId", 0);
            long stopRowId = i.getLongExtra("stopRowId", 0);
            long directionId = i.getLongExtra("directionId", 0);

            mRoute = Helper.getInstance().getRouteObject(RouteDetailActivity.this, routeId);
            mStop = Helper.getInstance().getStopObjectForRowId(stopRowId, RouteDetailActivity.this);
            mDirection = Helper.getInstance().getDirectionObjectForId(this, directionId);
        }

        // Must be set before setupView, whose map-ready callback passes agencyTag to
        // updateVehiclesOnMap.
        agencyTag = getString(R.string.settings_default_agency_value);
        setupView(mRoute, mStop, mDirection);
        saveRouteAsRecent(mRoute, mDirection, mStop);
    }

    /**
     * Picks the two-argument getColor with a null theme on API 23 (M) and later, and the
     * single-argument form below that; SuppressLint keeps lint from flagging the newer call on
     * older targets.
     */
    @SuppressLint("NewApi")
    private int getColorResource(Context context) {
        int color;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            color = context.getResources().getColor(R.color.primary, null);
        } else {
            color = context.getResources().getColor(R.color.primary);
        }
        return color;
    }

    /**
     * On a first start this comes after setupView has already called loadPrediction, so two
     * prediction requests begin; the reload here runs only when all four values are non-null.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Registered on the application context, and onPause unregisters from that same context;
        // the two calls must stay paired, because unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        getApplicationContext().registerReceiver(receiver, new IntentFilter(broadcastAction));

        if (mRoute != null && mDirection != null && mStop != null && agencyTag != null) {
            loadPrediction(mRoute, mDirection, mStop);
            if (mapFragment != null) {
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        updateVehiclesOnMap(googleMap, new String[]{mRoute.tag}, agencyTag);
                    }
                });
            }
        }
        // Builds and connects a fresh GoogleApiClient on every resume, which tearDownAppIndexing
        // disconnects in onPause.
        setupAppIndexing();
    }

    @Override
    protected void onPause() {
        L.log();
        // Unregistering here means an alarm that fires while the screen is paused finds no
        // receiver, so the 15-second reload chain stops until onResume loads again.
        getApplicationContext().unregisterReceiver(receiver);
        tearDownAppIndexing();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        L.log();
        // Only the row ids are stored; the full objects are read from the database again on
        // restore.
        outState.putLong("routeId", mRoute._id);
        outState.putLong("directionId", mDirection._id);
        outState.putLong("stopRowId", mStop._id);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs after onCreate on recreation, and each key that is present reloads its object, which
     * onCreate has already done from the same bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        L.log();
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey("routeId")) {
            long routeId = savedInstanceState.getLong("routeId");
            mRoute = Helper.getInstance().getRouteObject(this, routeId);
        }

        if (savedInstanceState.containsKey("directionId")) {
            long directionId = savedInstanceState.getLong("directionId");
            mDirection = Helper.getInstance().getDirectionObjectForId(this, directionId);
        }

        if (savedInstanceState.containsKey("stopRowId")) {
            long stopRowId = savedInstanceState.getLong("stopRowId");
            mStop = Helper.getInstance().getStopObjectForRowId(stopRowId, this);
        }
    }

    private void setupView(final Route route, final Stop stop, Direction direction) {
        L.log();
        // The title uses route.tag, while the recent entry saved in saveRouteAsRecent uses
        // route.title.
        final String stopTitle = route.tag + " at " + stop.title;
        tvTitle.setText(stopTitle);

        // A 40 dp circle in the primary color gets the route text drawn in white at size 20,
        // positioned by the 50, 50 arguments passed to drawTextToBitmap.
        int size = BitmapHelper.dpToPx(RouteDetailActivity.this, 40);
        int backgroundColor = getColorResource(this);
        Bitmap bitmap = BitmapHelper.getCircularBitmap(size, backgroundColor);

        if (agency == null) {
            agency = Helper.getAgencyString(this);
        }
        String text = Helper.getRouteCircleText(agency, route);
        Bitmap textRouteBitmap = BitmapHelper.drawTextToBitmap(this.getResources(),
                text, 20, Color.WHITE, 50, 50, bitmap);
        imageViewRoute.setImageBitmap(textRouteBitmap);

        // check favorite Route
        updateCheckFavorite(route, stop, direction);

        // Opens the full vehicles map for this route and passes this class name so that screen can
        // come back here; the analytics id is the stop row id narrowed to int.
        mMapMaximize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRoute != null && mStop != null) {
                    String clazzName = RouteDetailActivity.class.getName();
                    IntentHelper.startVehiclesMapActivity(RouteDetailActivity.this,
                            new String[]{mRoute.tag}, mStop._id, clazzName);

                    // Firebase Analytics
                    Bundle bundle = new BundleBuilder()
                            .putInt("id", (int) mStop._id).create();

                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                    mFirebaseAnalytics.logEvent("wiz_route_detail_click_maximize", bundle);
                }
            }
        });

        // set maps
        GoogleMapOptions options = new GoogleMapOptions();
        final LatLng stopLatLng = new LatLng(stop.lat, stop.lon);
        CameraPosition cameraPosition = new CameraPosition(stopLatLng, 15, 0, 0);
        options.camera(cameraPosition);
        mapFragment = SupportMapFragment.newInstance(options);
        // Runs once the map is ready after the fragment commit below: it drops a marker on the
        // stop, then loads vehicle markers.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                //Add marker stop
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(stopLatLng);
                googleMap.addMarker(markerOptions);
                updateVehiclesOnMap(googleMap, new String[]{route.tag}, agencyTag);
            }
        });

        L.log("mProgressView set to visible");
        // Stays visible until onPostExecute or showErrorOnly hides it.
        mProgressView.setVisibility(View.VISIBLE);

        loadPrediction(mRoute, mDirection, mStop);

        // Tapping the title animates the camera back to the stop, which helps after the user has
        // panned away.
        tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(stop.lat, stop.lon));
                        googleMap.animateCamera(center);
                    }
                });

            }
        });

        // Add map into container
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.flMapContainer, mapFragment, SupportMapFragment.class.getName())
                .commit();

        // Starts empty and is filled only in onPostExecute through setPredictions.
        mPredictionAdapter = new PredictionAdapter(this, R.layout.prediction_listview_item, new ArrayList<Prediction>());
        // The header is added only when none exists and is passed as not selectable, so it never
        // fires predictionItemListener; it also moves every prediction row down one position in
        // the list.
        if (mPredictionListView.getHeaderViewsCount() == 0) {
            View headerView = getLayoutInflater().inflate(R.layout.prediction_listview_header, new LinearLayout(this));
            mPredictionListView.addHeaderView(headerView, null, false);
        }
        mPredictionListView.setAdapter(mPredictionAdapter);
        mPredictionListView.setOnItemClickListener(predictionItemListener);
    }

    /**
     * Makes the star visible and sets its state from isRouteAlreadyInFavorite.
     */
    private void updateCheckFavorite(Route route, Stop stop, Direction direction) {
        L.log();
        mCheckBoxIsFavorite.setVisibility(View.VISIBLE);

        // The listener is attached only after the box shows the stored state, so loading never
        // rewrites the stored favorite; only the user's taps do.
        if (isRouteAlreadyInFavorite(route, direction, stop)) {
            mCheckBoxIsFavorite.setChecked(true);
        } else {
            mCheckBoxIsFavorite.setChecked(false);
        }
        mCheckBoxIsFavorite.setOnCheckedChangeListener(checkBoxStarListener);
    }

    /**
     * Fired by the alarm from scheduleNextAlarm, which closes the loop: a successful load
     * schedules the alarm, and the alarm's broadcast starts the next load.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            L.log();
            loadPrediction(mRoute, mDirection, mStop);
            if (mapFragment != null) {
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        updateVehiclesOnMap(googleMap, new String[]{mRoute.tag}, agencyTag);
                    }
                });
            }
        }
    };

    /**
     * Pull-to-refresh runs the same prediction reload and vehicle update as the receiver and the
     * refresh menu item.
     */
    private SwipeRefreshLayout.OnRefreshListener onSwipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadPrediction(mRoute, mDirection, mStop);
            if (mapFragment != null) {
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        updateVehiclesOnMap(googleMap, new String[]{mRoute.tag}, agencyTag);
                    }
                });
            }
        }
    };

    /**
     * Each call asks the shared helper to refresh vehicle positions right away through runnow.
     */
    private void updateVehiclesOnMap(@NotNull GoogleMap googleMap, String[] routeTags, String agencyTag) {
        if (loadVehicleLocationHelper == null) {
            loadVehicleLocationHelper = new LoadVehicleLocationsHelper(getApplicationContext(), googleMap, agencyTag, routeTags);
        }
        loadVehicleLocationHelper.runnow();
    }

    /**
     * With no connection it only shows an error: no task runs and no alarm is scheduled, so
     * automatic refreshes stop until a swipe, a menu refresh or the next onResume.
     */
    private void loadPrediction(Route route, Direction direction, Stop stop) {
        L.log();
        if (!ConnectivityHelper.hasConnection(this)) {
            String message = getString(R.string.you_are_not_connected_to_the_internet);
            showErrorOnly(message);
        } else {
            // An anonymous subclass, so its callbacks can reach this activity's views and fields
            // directly.
            PredictionsAsyncTask predictionsAsyncTask = new PredictionsAsyncTask(this) {
                @SuppressWarnings("ConstantConditions")
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    L.log();
                    tvErrorTextView.setVisibility(View.GONE);
                    // The swipe spinner turns on for every load, including ones not started by a
                    // swipe, and onPostExecute turns it off.
                    mSwipeToRefreshLayout.setRefreshing(true);
                }

                @SuppressWarnings("ConstantConditions")
                @Override
                protected void onPostExecute(PredictionsResult result) {
                    super.onPostExecute(result);
                    L.log("mProgressView set to gone");
                    mProgressView.setVisibility(View.GONE);
                    mSwipeToRefreshLayout.setRefreshing(false);

                    // There are three outcomes: an error message from the task, an empty
                    // prediction list, or results to show; only the last reaches
                    // scheduleNextAlarm.
                    if (!result.isErrorFree()) {
                        showErrorOnly(result.getE().getMessage());

                        // Firebase Analytics
                        Bundle bundle = new BundleBuilder()
                                .putString("reason", result.getE().getMessage())
                                .create();
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                        mFirebaseAnalytics.logEvent("wiz_route_detail_result_fail", bundle);

                    } else if (result.getPredictionsWrapper().predictions.size() <= 0) {
                        String noPrediction = getResources().getString(R.string.dialog_message_no_prediction);
                        showErrorOnly(noPrediction);

                        // Firebase Analytics
                        Bundle bundle = new BundleBuilder().putString("reason", noPrediction).create();
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                        mFirebaseAnalytics.logEvent("wiz_route_detail_result_fail", bundle);
                    } else {
                        List<Prediction> predictionList = new ArrayList<>();
                        // Lists of 103 or more are cut to their first three entries, and shorter
                        // ones are shown whole: for example, 5 predictions show all 5, while 103
                        // show 3; subList returns a view backed by the wrapper's list.
                        if (result.getPredictionsWrapper().predictions.size() >= 103) {
                            // show only 3 items
                            predictionList = result.getPredictionsWrapper().predictions.subList(0, 3);
                        } else {
                            predictionList = result.getPredictionsWrapper().predictions;
                        }

                        mPredictionAdapter.setPredictions(predictionList);

                        // The rate-the-app footer is offered only until the preference records
                        // that the user has rated the app.
                        if (!SharedPreferenceHelper.hasRatedApp(getApplicationContext())) {

                            setFooterWithRateThisApp();
                        }

                        // Only notify adapter when ALL data is update
                        mPredictionAdapter.notifyDataSetChanged();
                        showResultOnly();
                        // A reload is scheduled only after a success, so an error or an empty
                        // result ends the automatic cycle.
                        scheduleNextAlarm();

                        // Firebase Analytics
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                        mFirebaseAnalytics.logEvent("wiz_route_detail_result_success", null);
                    }
                }

                // Adds the footer only when the list exists and has no footer yet, so repeated
                // successful loads never stack footers.
                private void setFooterWithRateThisApp() {
                    L.log();
                    if (mPredictionListView != null &&
                            mPredictionListView.getFooterViewsCount() == 0) {

                        View view = getLayoutInflater().inflate(R.layout.prediction_listview_footer, new LinearLayout(RouteDetailActivity.this));
                        AppCompatButton btnRateThisApp = (AppCompatButton) view.findViewById(R.id.btn_rate_app);
                        btnRateThisApp.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                IntentHelper.startRateTheApp(RouteDetailActivity.this);

                                // Firebase Analytics
                                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                                mFirebaseAnalytics.logEvent("wiz_route_detail_rate", null);
                            }
                        });
                        mPredictionListView.addFooterView(view);
                    }
                }

                // ELAPSED_REALTIME counts time since boot and does not wake the device; for
                // example, at elapsedRealtime 100000 the alarm is set for 115000, which is 15000
                // ms later.
                private void scheduleNextAlarm() {
                    // schedule for next alarm
                    AlarmManager alarmManager = (AlarmManager) RouteDetailActivity.this.getSystemService(Context.ALARM_SERVICE);
                    Intent intent = new Intent(broadcastAction);
                    PendingIntent pi = PendingIntent.getBroadcast(RouteDetailActivity.this, BROADCAST_REQUESTCODE, intent, 0);
                    long triggerAtMillis = SystemClock.elapsedRealtime() + 15 * 1000;
                    int type = AlarmManager.ELAPSED_REALTIME;
                    L.log("triggerAtMillis:" + triggerAtMillis + "  elapsedRealtime=" + type);
                    alarmManager.set(type, triggerAtMillis, pi);
                }
            };
            // Only the route and stop row ids go to the task; the direction is not passed.
            predictionsAsyncTask.execute(route._id, stop._id);
        }
    }

    /**
     * Hides the error text and shows the swipe container, which holds the prediction list.
     */
    private void showResultOnly() {
        tvErrorTextView.setVisibility(View.GONE);
        mSwipeToRefreshLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the list container and the progress view, so only the error text remains on screen.
     */
    private void showErrorOnly(String error) {
        L.log(error);
        tvErrorTextView.setText(error);
        tvErrorTextView.setVisibility(View.VISIBLE);
        mSwipeToRefreshLayout.setVisibility(View.GONE);
        mProgressView.setVisibility(View.GONE);
    }

    /**
     * Records this route, direction and stop as a recent item, stamped with the current wall-clock
     * time and colored green, each time onCreate runs.
     */
    private void saveRouteAsRecent(Route route, Direction direction, Stop stop) {
        L.log();
        String routeTag = route.tag;
        String directionTag = direction.tag;
        String stopTag = stop.tag;
        String itemTitle = route.title + " at " + stop.title;

        SavedItem routeItem = new SavedItem();
        routeItem.setAsRouteItem(routeTag, directionTag, stopTag, itemTitle, Color.GREEN);

        RecentItem recentItem = new RecentItem(routeItem, System.currentTimeMillis());
        SharedPreferenceHelper.putRecentItem(this, recentItem);
    }

    /**
     * Builds a probe item from the three tags with a null title and color -1, and scans the saved
     * favorites with SavedItem.equals, stopping at the first match; an empty list gives false.
     */
    private boolean isRouteAlreadyInFavorite(Route route, Direction direction, Stop stop) {
        L.log();
        String routeTag = route.tag;
        String directionTag = direction.tag;
        String stopTag = stop.tag;
        SavedItem currentSavedItem = new SavedItem();
        currentSavedItem.setAsRouteItem(routeTag, directionTag, stopTag, null, -1);
        L.log("currentSavedItem" + currentSavedItem.toString());
        boolean isAlreadyInFavorite = false;
        List<SavedItem> savedItems = SharedPreferenceHelper.getSavedItems(this);
        for (SavedItem item : savedItems) {
            L.log("item:" + item.toString());
            if (item.equals(currentSavedItem)) {
                isAlreadyInFavorite = true;
                L.log("item exists in savedItems preference: " + routeTag + " " + directionTag + " " + stopTag);
                break;
            }
        }
        return isAlreadyInFavorite;
    }

    /**
     * When the launching intent carries the deeplink extra, Back navigates up to the parent
     * activity, tagged with from_class, rather than returning to whatever opened the deeplink.
     */
    @Override
    public void onBackPressed() {
        L.log();
        boolean isDeeplink = getIntent().getBooleanExtra("is this action a deeplink", false);
        if (isDeeplink) {
            Intent intent = NavUtils.getParentActivityIntent(this);
            intent.putExtra("from_class", "RouteDetailActivity");
            NavUtils.navigateUpTo(this, intent);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        L.log();
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.route_detail, menu);
        return true;
    }

    /**
     * Returns true for home, refresh and share; for any other item it calls super but returns
     * false whatever super returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        L.log();
        boolean handled = false;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            L.log("onOptionsItemSelected: home");
            String from = "RouteDetailActivity";
            IntentHelper.openParentActivity(this, from);
            handled = true;
        } else if (id == R.id.menu_item_refresh) {
            L.log();
            loadPrediction(mRoute, mDirection, mStop);
            if (mapFragment != null) {
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        updateVehiclesOnMap(googleMap, new String[]{mRoute.tag}, agencyTag);
                    }
                });
            }
            handled = true;
        } else if (item.getItemId() == R.id.menu_item_share) {
            L.log("share route detail prediction");

            // The share text is the agency tag in upper case plus the stop title, with " going "
            // and the direction name added when that name is non-empty; for example, stop "Main
            // St" with direction "North" gives the agency tag, then "Main St going North".
            String agencyTag = getString(R.string.settings_default_agency_value);
            String stopTitle = agencyTag.toUpperCase(Locale.US) + " " + mStop.title;
            if (mStop.directionName != null && !mStop.directionName.equals("")) {
                stopTitle = stopTitle + " going " + mStop.directionName;
            }

            try {
                String webUrl = AppIndexUriHelper.getUrlForRouteDetail(agencyTag, mRoute.tag, mDirection.tag, mStop.tag, this);
                launchShareDeeplinkIntent(item, stopTitle, webUrl);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            handled = true;
        } else {
            super.onOptionsItemSelected(item);
        }

        return handled;
    }


    /**
     * Runs on every onResume, and tearDownAppIndexing ends it in onPause. mRoute is dereferenced
     * without a check, while a null direction or stop is tolerated.
     */
    private void setupAppIndexing() {
        L.log();
        mClient = new GoogleApiClient.Builder(RouteDetailActivity.this).addApi(AppIndex.API).build();
        mClient.connect();

        // AGENCY + ROUTE + DIRECTION + STOPTAG + APPTITLE
        String agencyTag = getString(R.string.settings_default_agency_value);
        // Missing direction or stop fields fall back to null or empty strings so the URI and title
        // can still be built.
        String directionTag = (mDirection != null) ? mDirection.tag : null;
        String stopTag = (mStop != null) ? mStop.tag : "";
        String stopTitle = (mStop != null) ? mStop.title : "";
        String directionName = (mStop != null) ? mStop.directionName : "";
        Uri appUri = AppIndexUriHelper.getAppUriForRouteDetail(agencyTag, mRoute.tag, directionTag, stopTag, this);
        L.log(appUri.toString());

        Uri web_uri = null;
        // For example, route tag "22", direction name "Inbound" and stop "Main St" give the title
        // "22 Inbound Main St".
        final String appTitle = mRoute.tag + " " + directionName + " " + stopTitle;
        L.log(appTitle);
        // The web URI passed here is null, so the action carries only the app URI.
        indexingAction = Action.newAction("http://schema.org/ViewAction", appTitle, web_uri, appUri);
        AppIndex.AppIndexApi.start(mClient, indexingAction);
    }

    /**
     * Ends the indexing action only if one was created, then disconnects the client that
     * setupAppIndexing built during the matching onResume.
     */
    private void tearDownAppIndexing() {
        L.log();
        // End the Index API client usage
        if (indexingAction != null) {
            AppIndex.AppIndexApi.end(mClient, indexingAction);
        }
        mClient.disconnect();
    }

    //
    // Static method to query  direction and stop
    //

    public static String getRouteDirectionStopTitle(Context context, long directionId, long stopRowId) {
        String directionTitle = "";
        String stopTitle = "";
        Uri uri = ContentUris.withAppendedId(ContentUriHelper.getDirectionsUri(context), directionId);
        // query direction title
        String[] projection = new String[]{"title"};

        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                directionTitle = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }

        // query stop title
        uri = ContentUris.withAppendedId(ContentUriHelper.getStopUri(context), stopRowId);
        projection = new String[]{"title"};
        cursor = context.getContentResolver().query(uri, projection, null, null, null);

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                stopTitle = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        if (directionTitle.length() != 0) {
            stopTitle = directionTitle.toUpperCase(Locale.US) + " \n " + stopTitle;
        }
        return stopTitle;
    }


    //
    // OnClickListener
    //

    private AdapterView.OnItemClickListener predictionItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            L.log();
            String vehicleId = String.valueOf(id);
            if (loadVehicleLocationHelper != null) {
                loadVehicleLocationHelper.animateCameraToMarker(vehicleId);
            }
        }
    };

    /**
     * Opens the route-path map for this route's row id and logs that id, narrowed to int, to
     * analytics.
     */
    private View.OnClickListener mapRouteButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            IntentHelper.startRoutePathMapActivity(RouteDetailActivity.this,
                    RouteDetailActivity.this.mRoute._id, "RouteDetailActivity");

            // Firebase Analytics
            Bundle bundle = new BundleBuilder()
                    .putInt("id", (int) mRoute._id).create();
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
            mFirebaseAnalytics.logEvent("wiz_route_detail_click_routepath", bundle);
        }
    };

    //
    // OnCheckedChangeListener
    //

    private CompoundButton.OnCheckedChangeListener checkBoxStarListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            String stopTitle = getRouteDirectionStopTitle(RouteDetailActivity.this,
                    mDirection._id, mStop._id);
            SavedItem savedItem = new SavedItem();
            savedItem.setAsRouteItem(mRoute.tag, mDirection.tag, mStop.tag, stopTitle, -1);
            if (isChecked) {
                SharedPreferenceHelper.putFavorites(RouteDetailActivity.this, savedItem);
            } else {
                SharedPreferenceHelper.deleteFavorites(RouteDetailActivity.this, savedItem);
            }
        }
    };

    //
    // Interface for tag
    //

    @Override
    public String onGetTag() {
        // Supplies TAG to callers of the TagListener interface.
        return this.TAG;
    }
}
