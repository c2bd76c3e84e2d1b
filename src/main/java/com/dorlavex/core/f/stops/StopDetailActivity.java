/*
 * Shows live arrival predictions and a map of moving vehicles for one transit stop, found by a row
 * id taken from saved state or from the launching intent. onCreate resolves the Stop into mStop,
 * wires the list, the favorite checkbox and the maximize button, then setupMap starts loading the
 * map and the first prediction request. Each successful prediction load schedules a one-shot alarm
 * 15 seconds later. Its broadcast reaches the receiver registered in onResume, which reloads
 * predictions and vehicles and so schedules the next alarm, giving a refresh loop while the
 * activity is resumed. Swipe and the refresh menu item run the same reload, and an App Indexing
 * view action is started in onResume and ended in onPause.
 */
package com.dorlavex.core.f.stops;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.res.ResourcesCompat;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorlavex.core.BaseActivity;
import com.dorlavex.core.R;
import com.dorlavex.core.deeplink.AppIndexUriHelper;
import com.dorlavex.core.f.shared.PredictionAdapter;
import com.dorlavex.core.f.shared.TagListener;
import com.dorlavex.core.f.shared.asynctasks.LoadVehicleLocationsHelper;
import com.dorlavex.core.f.shared.asynctasks.PredictionsAsyncTask;
import com.dorlavex.core.f.shared.asynctasks.PredictionsResult;
import com.dorlavex.core.models.Prediction;
import com.dorlavex.core.models.RecentItem;
import com.dorlavex.core.models.SavedItem;
import com.dorlavex.core.models.Stop;
import com.dorlavex.core.utils.BitmapHelper;
import com.dorlavex.core.utils.ConnectivityHelper;
import com.dorlavex.core.utils.Helper;
import com.dorlavex.core.utils.IntentHelper;
import com.dorlavex.core.utils.L;
import com.dorlavex.core.utils.SharedPreferenceHelper;
import com.dorlavex.core.utils.StringHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StopDetailActivity extends BaseActivity implements TagListener {

    /**
     * Class name sent to other activities as the "from_class" extra and as the caller tag for the
     * vehicles map, and returned by onGetTag.
     */
    public final String TAG = StopDetailActivity.class.getName();
    /**
     * Every scheduled alarm uses this request code with an Intent of the same action, so
     * PendingIntent.getBroadcast hands back the same PendingIntent and AlarmManager.set replaces
     * the pending alarm instead of adding another.
     */
    private final static int REQUEST_CODE = 324213; // arbitrary int
    /**
     * Sentinel for "no row id"; both getLongExtra here and Bundle.getLong return 0 when the key is
     * missing.
     */
    private static final long NOT_EXIST = 0;
    /**
     * The alarm Intent and the IntentFilter registered in onResume both use this action, so the
     * two must stay equal for the refresh loop to work.
     */
    String broadcastAction = "com.yourcompany.yourapp.SOME_ACTION";
    private ListView mPredictionListView;
    private PredictionAdapter mPredictionAdapter;
    /**
     * Set to this activity in onCreate; used for the PendingIntent, the vehicle helper and App
     * Indexing URIs.
     */
    private Context mContext;
    private TextView mTvStopTitle;
    private View mProgressView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView tvErrorTextView;
    /**
     * Shared state read by nearly every handler; set in onCreate and again in
     * onRestoreInstanceState, and its _id is what onSaveInstanceState stores.
     */
    private Stop mStop;
    private SupportMapFragment mapFragmentStop;
    /**
     * Stays null until the map is ready in setupMap; updateVehiclesOnMap returns early while it is
     * null.
     */
    private GoogleMap googleMap;
    /**
     * Created lazily by the first updateVehiclesOnMap call that has a ready map; list item clicks
     * do nothing before then.
     */
    private LoadVehicleLocationsHelper loadVehicleLocationHelper;
    // Broadcast receiver for the scheduled alarm that triggers a periodic refresh
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        // Runs when the 15-second alarm fires; reloading predictions schedules the next alarm when
        // that load succeeds. The stopRowId extra in the broadcast is not read; mStop is used
        // instead.
        @Override
        public void onReceive(Context context, Intent intent) {
            L.log();
            loadPrediction(mStop);
            // Route tags come from the stop's comma-separated routesCsv, the same source setupMap
            // uses for the first vehicle load.
            String[] selectedRouteTagsInMap = StringHelper.createStringArrayFromCsvString(mStop.routesCsv);
            String selectedAgency = getString(R.string.settings_default_agency_value);
            updateVehiclesOnMap(googleMap, selectedRouteTagsInMap, selectedAgency);
        }
    };
    /*
Provide the implementation of OnRefreshListener
*/
    private SwipeRefreshLayout.OnRefreshListener mSwipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        // Performs the same three steps as the alarm receiver; the spinner is turned off later by
        // showResultOnly or showErrorOnly when the prediction task finishes.
        @Override
        public void onRefresh() {
            L.log();
            loadPrediction(mStop);
            String[] selectedRouteTagsInMap = StringHelper.createStringArrayFromCsvString(mStop.routesCsv);
            String selectedAgency = getString(R.string.settings_default_agency_value);
            updateVehiclesOnMap(googleMap, selectedRouteTagsInMap, selectedAgency);
        }
    };

    /**
     * Writes only when the checkbox and the stored state disagree. For example, when the stop is
     * already a favorite and onCreate calls setChecked(true), isChecked is true and isStopFavorite
     * is true, so nothing is saved a second time.
     */
    private CompoundButton.OnCheckedChangeListener checkBoxStopListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if ((isChecked == true && isStopFavorite(StopDetailActivity.this, mStop.tag) == false) ||
                    (isChecked == false && isStopFavorite(StopDetailActivity.this, mStop.tag) == true)) {

                // Built with itemType "stop" and the stop tag, the two fields isStopFavorite
                // matches on.
                SavedItem item = new SavedItem();
                item.itemType = "stop";
                item.stopTag = mStop.tag;
                item.customTitle = mStop.title;

                if (isChecked) {
                    SharedPreferenceHelper.putFavorites(StopDetailActivity.this, item);
                } else {
                    SharedPreferenceHelper.deleteFavorites(StopDetailActivity.this, item);
                }
            }

        }
    };

    /**
     * Created in setupAppIndexing, so it stays null until the first onResume; tearDownAppIndexing
     * skips ending the action while it is null.
     */
    private Action indexingAction;
    /**
     * A new client is built on each onResume and disconnected in onPause.
     */
    private GoogleApiClient mClient;

    /**
     * A null tag is never a favorite. Otherwise this scans the saved items for the first stop item
     * with a matching stopTag.
     */
    public static boolean isStopFavorite(Context ctx, String stopTag) {

        boolean isStopFavorite = false;

        if (stopTag != null) {
            // Reads the whole saved list on every call. Both the tag and the type must match, so a
            // saved item of another type with the same stopTag does not count.
            List<SavedItem> favoriteList = SharedPreferenceHelper.getSavedItems(ctx);
            for (SavedItem item : favoriteList) {
                if (stopTag.equals(item.stopTag) && "stop".equals(item.itemType)) {
                    isStopFavorite = true;
                    break;
                }
            }
        }
        return isStopFavorite;
    }

    /**
     * Views are looked up right after super.onCreate, so the content view must already be set by
     * then; this class sets it only in doSetContentView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        L.log();
        super.onCreate(savedInstanceState);

        mContext = this;

        super.initAdView((ViewGroup) findViewById(R.id.llAdViewContainer));

        // when restoring from a saved instance state, read the stop row id from it
        // instead of from the intent.

        long stopRowId = NOT_EXIST;

        // Saved state wins over the intent, so a recreated activity shows the stop it last saved
        // even if the intent holds a different one.
        if (savedInstanceState != null) {
            // If we have an instance state, then we will use it to get the stop row id
            stopRowId = savedInstanceState.getLong("stopRowId");
        } else {
            // If parent activity passes value(s) key-value data in intent extras
            stopRowId = getIntent().getLongExtra("stopRowId", NOT_EXIST);
        }

        // With no extra and no saved state the id is 0, so the user is sent to the main screen and
        // this activity finishes.
        if (stopRowId == NOT_EXIST) {
            IntentHelper.startMainActivity(this);
            finish();
        } else {
            // Every later step assumes mStop is non-null, which is why all view wiring and
            // setupMap sit inside this else branch.
            mStop = Helper.getInstance().getStopObjectForRowId(stopRowId, this);
            if (mStop == null) {
                IntentHelper.startMainActivity(this);
            } else {
                mTvStopTitle = (TextView) findViewById(R.id.stop_detail_stop_title);
                mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
                mSwipeRefreshLayout.setDistanceToTriggerSync(52);
                mSwipeRefreshLayout.setOnRefreshListener(mSwipeRefreshListener);
                tvErrorTextView = (TextView) findViewById(R.id.tvErrorTextView);
                mProgressView = findViewById(R.id.progressView);

                CheckBox mCheckBoxIsStopFavorite = (CheckBox) findViewById(R.id.checkbox_star_stop_detail);
                mCheckBoxIsStopFavorite.setOnCheckedChangeListener(checkBoxStopListener);

                mPredictionListView = (ListView) findViewById(R.id.listViewPredictions);


                // The two-argument inflate with a non-null root attaches the layout to the new
                // LinearLayout, and that wrapper is what is returned and added as the header.
                View headerView = getLayoutInflater().inflate(
                        R.layout.prediction_listview_header,
                        new LinearLayout(this));

                // The header is not selectable and shifts item positions by one; click handling
                // uses the adapter's item id, so the shift does not matter.
                mPredictionListView.addHeaderView(headerView, null, false);

                mPredictionAdapter = new PredictionAdapter(
                        this,
                        R.layout.prediction_listview_item,
                        new ArrayList<Prediction>()
                );
                mPredictionListView.setAdapter(mPredictionAdapter);

                // The row id from the adapter is turned into a string and used to find that
                // vehicle's marker; clicks are ignored until the vehicle helper exists.
                mPredictionListView.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                // id = vehicle id
                                if (loadVehicleLocationHelper != null) {
                                    String vehicleId = String.valueOf(id);
                                    loadVehicleLocationHelper.animateCameraToMarker(vehicleId);
                                }

                            }
                        }
                );

                ImageButton mapMaximize = (ImageButton) findViewById(R.id.btnMaximize);
                mapMaximize.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mStop != null) {
                                    // Splits routesCsv directly on commas, and passes the stop row
                                    // id and TAG so the map screen knows its caller.
                                    String[] selectedRouteTag = mStop.routesCsv.split(",");
                                    IntentHelper.startVehiclesMapActivity(StopDetailActivity.this,
                                            selectedRouteTag,
                                            mStop._id,
                                            TAG);
                                }
                            }
                        }
                );

                // The listener is already attached here, but its guard sees the stored state
                // matches, so checking the box writes nothing.
                if (isStopFavorite(this, mStop.tag)) {
                    mCheckBoxIsStopFavorite.setChecked(true);
                }

                // Runs only when the stop was found, so setupMap can rely on mStop and the views
                // looked up above.
                setupMap();
            }
        }


    }

    /**
     * Runs after onCreate has already resolved the stop from the same key, so this reloads mStop
     * from the saved row id a second time.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        long stopRowId = savedInstanceState.getLong("stopRowId");
        L.log("" + stopRowId);
        mStop = Helper.getInstance().getStopObjectForRowId(stopRowId, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        L.log("" + mStop._id);
        // Stored under the same "stopRowId" key that onCreate and onRestoreInstanceState read
        // back.
        outState.putLong("stopRowId", mStop._id);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Paired with onResume. The receiver is unregistered from the application context it was
     * registered on, so an alarm that fires while paused reaches no receiver. The loop then
     * restarts only with the next successful loadPrediction.
     */
    @Override
    protected void onPause() {
        tearDownAppIndexing();
        getApplicationContext().unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        L.log();
        super.onResume();
        setupAppIndexing();
        // Registered on the application context with the shared action, so alarm broadcasts reach
        // this instance's receiver while it is resumed.
        getApplicationContext().registerReceiver(receiver, new IntentFilter(broadcastAction));
    }

    /**
     * Sets up the stop title, its icons and the map, then starts the first prediction load and
     * attaches the map fragment.
     */
    private void setupMap() {
        L.log();

        // Reuses the existing fragment if one was already created; otherwise a new
        // SupportMapFragment is made.
        if (mapFragmentStop == null) {
            mapFragmentStop = SupportMapFragment.newInstance();
        }

        // Captured by both map callbacks below, so tapping the title and the initial camera move
        // use the same point.
        final LatLng latLng = new LatLng(mStop.lat, mStop.lon);
        mTvStopTitle.setText(mStop.title);
        mTvStopTitle.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getMapAsync means a tap before the map is ready still recenters once the
                        // map becomes available.
                        mapFragmentStop.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap map) {
                                map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                            }
                        });

                    }
                }
        );
        int iconCircleColor = Color.parseColor("#dedede");
        try {
            // Draws the first letter of the direction name inside a circle. An empty directionName
            // makes substring throw IndexOutOfBoundsException, which is caught, so the title then
            // shows without either icon.
            Bitmap bitmapCircularDirectionBitmap = BitmapHelper.getCroppedCircularDirectionBitmap(
                    this,
                    32,
                    iconCircleColor,
                    mStop.directionName.substring(0, 1)
            );
            BitmapDrawable icon = new BitmapDrawable(getResources(), bitmapCircularDirectionBitmap);


            Drawable iconStop = ResourcesCompat.getDrawable(getResources(),
                    R.drawable.ic_stop,
                    null);
            // Puts the stop icon on the left of the title and the direction circle on the right.
            mTvStopTitle.setCompoundDrawablesWithIntrinsicBounds(iconStop, null, icon, null);

        } catch (IndexOutOfBoundsException e) {
            L.printStackTrace(e);
        }


        // Once the map is ready: fixed north-up, no tilt, zoom 14 on the stop with a marker, then
        // the first vehicle load, which is where the vehicle helper gets created.
        mapFragmentStop.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap stopMap) {

                stopMap.getUiSettings().setRotateGesturesEnabled(false);
                stopMap.getUiSettings().setCompassEnabled(true);
                stopMap.getUiSettings().setTiltGesturesEnabled(false);
                stopMap.getUiSettings().setZoomGesturesEnabled(true);
                stopMap.getUiSettings().setMapToolbarEnabled(true);

                stopMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
                stopMap.addMarker(new MarkerOptions().position(latLng));

                // Assigned before updateVehiclesOnMap because that method ignores a null map.
                googleMap = stopMap;

                String[] selectedRouteTagsInMap = StringHelper.createStringArrayFromCsvString(mStop.routesCsv);
                String agencyTag = getString(R.string.settings_default_agency_value);

                updateVehiclesOnMap(googleMap, selectedRouteTagsInMap, agencyTag);
            }
        });

        // Hidden again in onPostExecute on every outcome.
        mProgressView.setVisibility(View.VISIBLE);
        loadPrediction(mStop);

        // The fragment is attached after its callbacks are registered; getMapAsync callbacks fire
        // once the map is available.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.map_fragment_stop_detail_container, mapFragmentStop, SupportMapFragment.class.getName())
                .commit();
    }

    /**
     * Async task to get predictions from server
     *
     * @param stop Stop Object. {@link Stop}
     */

    public void loadPrediction(final Stop stop) {

        // Everything starts from here.. call async task to get the prediction details


        // first check connection
        if (!ConnectivityHelper.hasConnection(this)) {
            // When offline, no task runs, no alarm is scheduled and the stop is not saved as
            // recent.
            showErrorOnly(getString(R.string.you_are_not_connected_to_the_internet));
        } else {

            // Anonymous subclass so the result callbacks can update this activity's views and
            // capture the stop for the alarm extra.
            final PredictionsAsyncTask mPredictionTask = new PredictionsAsyncTask(this) {
                @Override
                protected void onPreExecute() {
                    L.log();
                }

                @Override
                protected void onPostExecute(PredictionsResult asyncResult) {

                    // The error text is the exception message from the result.
                    if (!asyncResult.isErrorFree()) {
                        showErrorOnly(asyncResult.getE().getMessage());
                    } else if (asyncResult.isErrorFree()) {

                        List<Prediction> predictions = asyncResult.getPredictionsWrapper().predictions;
                        int size = predictions.size();

                        // No predictions shows a message instead of the list, and no alarm is
                        // scheduled, so automatic refresh stops here.
                        if (size <= 0) {
                            String string = getResources().getString(R.string.dialog_message_no_prediction);
                            showErrorOnly(string);
                        } else {
                            // Only this success path replaces the list data, adds the rate footer
                            // when the app is not yet rated, shows the list and schedules the next
                            // refresh.
                            mPredictionAdapter.setPredictions(predictions);
                            if (!SharedPreferenceHelper.hasRatedApp(getApplicationContext()))
                                setFooterWithRateThisApp();
                            showResultOnly();
                            scheduleNextAlarm();
                        }

                    }

                    mProgressView.setVisibility(View.GONE);


                }

                private void setFooterWithRateThisApp() {
                    L.log();

                    // Checking the footer count keeps repeated refreshes from adding a second
                    // footer.
                    if (mPredictionListView != null && mPredictionListView.getFooterViewsCount() == 0) {
                        View footerView = getLayoutInflater().inflate(
                                R.layout.prediction_listview_footer,
                                new LinearLayout(StopDetailActivity.this));

                        AppCompatButton btnRateApp = (AppCompatButton) footerView.findViewById(R.id.btn_rate_app);
                        btnRateApp.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        IntentHelper.startRateTheApp(StopDetailActivity.this);
                                    }
                                }
                        );
                        mPredictionListView.addFooterView(footerView);
                    }
                }

                // One-shot alarm on the elapsed-realtime clock, which does not wake the device.
                // For example, if elapsedRealtime() is 100000, the alarm is set for 115000, that
                // is 15 seconds later.
                private void scheduleNextAlarm() {
                    AlarmManager am = ((AlarmManager) StopDetailActivity.this.getSystemService(Context.ALARM_SERVICE));

                    // Create an Intent to broadcast to this activity's receiver
                    Intent mNotificationReceiverIntent = new Intent(broadcastAction);
                    // Add the stop row id to the Intent.
                    mNotificationReceiverIntent.putExtra("stopRowId", stop._id);

                    // Create a PendingIntent using of the Intent
                    PendingIntent mNotificationReceiverPendingIntent =
                            PendingIntent.getBroadcast(mContext, REQUEST_CODE, mNotificationReceiverIntent, 0);

                    // Set the alarm
                    long triggerAtMillis = SystemClock.elapsedRealtime() + 15000;
                    // Holds the alarm type constant, not a time, despite its name.
                    int elapsedRealtime = AlarmManager.ELAPSED_REALTIME;
                    L.log("triggerAtMillis:" + triggerAtMillis + "  elapsedRealtime=" + elapsedRealtime);
                    // Replaces any alarm already set with an equal PendingIntent; on newer Android
                    // versions set is inexact, so delivery may be deferred.
                    am.set(elapsedRealtime, triggerAtMillis, mNotificationReceiverPendingIntent);
                }
            };
            // Runs in the background keyed by the stop row id; results arrive in onPostExecute
            // above.
            mPredictionTask.execute(stop._id);
            // Runs right after the task starts, before any result arrives, so each online load,
            // including every alarm refresh, updates the recent item's timestamp.
            saveStopAsRecent(stop._id);
        }
    }

    /**
     * The error text and the swipe container are shown one at a time; this hides the error and
     * stops the spinner.
     */
    private void showResultOnly() {
        tvErrorTextView.setVisibility(View.GONE);
        mProgressView.setVisibility(View.GONE);
        mSwipeRefreshLayout.setRefreshing(false);
        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Inverse of showResultOnly. The swipe container is hidden, so after an error a reload can
     * only come from the refresh menu item.
     */
    private void showErrorOnly(String errorMsg) {
        L.log(errorMsg);
        tvErrorTextView.setText(errorMsg);
        mProgressView.setVisibility(View.GONE);
        tvErrorTextView.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.setRefreshing(false);
        mSwipeRefreshLayout.setVisibility(View.GONE);
    }

    private void updateVehiclesOnMap(GoogleMap stopMap, String[] selectedRouteTags, String selectedAgency) {

        // The helper is built only once, so the map, agency and route tags from the first call
        // stay in effect for every later refresh. Before the map is ready there is nothing to show
        // vehicles on, and the helper waits for the map.
        if (stopMap == null) {
            return;
        }
        if (loadVehicleLocationHelper == null) {
            loadVehicleLocationHelper = new LoadVehicleLocationsHelper(
                    mContext,
                    stopMap,
                    selectedAgency,
                    selectedRouteTags);
        }
        // Starts a vehicle load through the helper each time, using the map, agency and routes it
        // was built with.
        loadVehicleLocationHelper.runnow();

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        L.log();
        final int id = item.getItemId();
        // After refreshing, this branch falls through to super.onOptionsItemSelected and returns
        // false.
        if (id == R.id.menu_item_refresh) {
            loadPrediction(mStop);
            String[] selectedRouteTagsInMap = StringHelper.createStringArrayFromCsvString(mStop.routesCsv);
            String selectedAgency = getString(R.string.settings_default_agency_value);
            updateVehiclesOnMap(googleMap, selectedRouteTagsInMap, selectedAgency);
        } else if (id == android.R.id.home) {
            openParentActivity();
            return true;
        } else if (id == R.id.menu_item_share) {
            L.log("share stop detail prediction");

            String selectedAgency = getString(R.string.settings_default_agency_value);
            // For example, agency "abc", stop "Main St" and direction "Inbound" give "ABC Main St
            // going Inbound"; the direction part is left off when it is null or empty.
            String strTitle = selectedAgency.toUpperCase(Locale.US) + " " + mStop.title;

            if (mStop.directionName != null && !mStop.directionName.equals("")) {
                strTitle = strTitle + " going " + mStop.directionName;
            }

            try {
                // If encoding fails, the exception is only printed and no share intent is
                // launched.
                String urlForStopDetail = AppIndexUriHelper.getUrlForStopDetail(selectedAgency, mStop.tag, this);
                launchShareDeeplinkIntent(item, strTitle, urlForStopDetail);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return true;
        }
        super.onOptionsItemSelected(item);
        return false;
    }

    /**
     * A deeplink or widget launch forces a new task with a built-up back stack, so Up leads into
     * the app's parent screen rather than back to whatever opened this one.
     */
    private void openParentActivity() {
        L.log();

        Intent upIntent = NavUtils.getParentActivityIntent(this);
        // Add caller TAG as extra ...
        upIntent.putExtra("from_class", TAG);

        boolean isDeeplinkIntent = getIntent().getBooleanExtra("is this action a deeplink", false);
        boolean isHomeWidgetLink = getIntent().getBooleanExtra("when the intent is from a widget", false);

        if (NavUtils.shouldUpRecreateTask(this, upIntent) || isDeeplinkIntent || isHomeWidgetLink) {
            L.log("shouldUpRecreateTask true");
            // This activity is NOT part of this app's task, so create a new task
            // when navigating up, with a synthesized back stack.
            TaskStackBuilder.create(this)
                    // Add all of this activity's parents to the back stack
                    .addNextIntentWithParentStack(upIntent)
                            // Navigate up to the closest parent
                    .startActivities();
        } else {
            L.log("shouldUpRecreateTask false");
            // This activity is part of this app's task, so simply
            // navigate up to the logical parent activity
            NavUtils.navigateUpTo(this, upIntent);
        }

    }

    /**
     * Starts the App Indexing API view action for this stop.
     */
    private void setupAppIndexing() {
        // Built fresh on each resume and disconnected in tearDownAppIndexing.
        mClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
        mClient.connect();
        // App Indexing Setup

        String selectedAgency = getString(R.string.settings_default_agency_value);
        String stopTag = mStop.tag;
        String stopTitle = mStop.title;

        // Only the app URI is indexed; the web URI is left null.
        Uri appUri = AppIndexUriHelper.getAppUriForStopDetail(selectedAgency, stopTag, mContext);
        Uri web_uri = null;

        // Example title: agency "abc" and stop "Main St" give "ABC at Main St".
        String title = selectedAgency.toUpperCase(Locale.US) + " at " + stopTitle;
        indexingAction = Action.newAction(Action.TYPE_VIEW, title, web_uri, appUri);
        AppIndex.AppIndexApi.start(mClient, indexingAction);

    }

    /**
     * Ends the App Indexing API view action and disconnects the client.
     */
    private void tearDownAppIndexing() {
        // App Indexing TearDown
        if (indexingAction != null)
            AppIndex.AppIndexApi.end(mClient, indexingAction);
        // mClient is created in onResume before any onPause, so it is set here.
        mClient.disconnect();
    }

    @Override
    public void onBackPressed() {
        // Only the deeplink flag is checked here; a widget launch falls through to the normal back
        // behavior.
        boolean isDeeplinkIntent = getIntent().getBooleanExtra("is this action a deeplink", false);
        if (isDeeplinkIntent) {
            // Opened from a deeplink, so go up to the parent activity instead of leaving the app.
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            // Add caller TAG as extra ...
            upIntent.putExtra("from_class", TAG);
            NavUtils.navigateUpTo(this, upIntent);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        L.log();
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.stop_detail, menu);
        return true;
    }

    /**
     * Looks the stop up again by row id and stores it as a recent item marked yellow with the
     * current time.
     */
    private void saveStopAsRecent(long stopRowId) {
        SavedItem savedItem = new SavedItem();
        Stop stop = Helper.getInstance().getStopObjectForRowId(stopRowId, this.getApplicationContext());
        savedItem.setAsStopItem(stop.tag, stop.title, Color.YELLOW);

        RecentItem recentItem = new RecentItem(savedItem, System.currentTimeMillis());
        SharedPreferenceHelper.putRecentItem(getApplicationContext(), recentItem);
    }

    /**
     * Inflates the layout and makes the toolbar the action bar with an Up arrow; Up presses arrive
     * as android.R.id.home in onOptionsItemSelected.
     */
    @Override
    public void doSetContentView() {
        setContentView(R.layout.activity_stop_detail);

        // retrieve toolbar object from layout
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // set toolbar as action bar
        setSupportActionBar(toolbar);

        // get action bar
        ActionBar actionBar = getSupportActionBar();

        // see if action bar is present
        if (actionBar != null) {
            //set Home button enable
            actionBar.setHomeButtonEnabled(true);
            // Show the Up arrow in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Returns the full class name held in TAG.
     */
    @Override
    public String onGetTag() {
        return TAG;
    }
}
