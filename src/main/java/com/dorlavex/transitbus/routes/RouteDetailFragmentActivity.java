/*
 * Shows one transit route with its title, a direction spinner, a stop picker and a short list of
 * arrival predictions, plus a favorite star, a share action and a rate button. The route,
 * direction and stop ids are shared fields. They are filled from the launch intent or saved state,
 * then changed by the spinner listener and by setStop. Two cursor loaders fill the title and the
 * spinner, and the chosen stop comes back from ChooseStopDialogFragment through setStop. Once all
 * three ids are positive, processForPrediction runs PredictionsAsyncTask, whose callbacks show a
 * progress dialog and then fill the list. The favorite star reads and writes saved-item rows keyed
 * by route, direction and stop tags.
 */
package com.dorlavex.transitbus.routes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.dorlavex.transitbus.C;
import com.dorlavex.transitbus.CLocal;
import com.dorlavex.transitbus.models.Prediction;
import com.dorlavex.transitbus.utilities.Helper;
import com.dorlavex.core.utils.L;
import com.dorlavex.transitcore.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The activity acts as the callback target for three collaborators: the loader manager for the
 * title and direction cursors, the prediction task for its before and after hooks, and the stop
 * dialog, which hands back the picked stop.
 */
public class RouteDetailFragmentActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, PredictionsAsyncTask.OnTaskCompleted, ChooseStopDialogFragment.StopSelector {

    private ImageButton mMapRouteButton;
    private Spinner mDirectionsSpinner;
    private CustomSimpleCursorAdapterForSpinner mDirectionAdapter;
    private TextView mTvTitle;
    private Button btnSelectStop;

    private ListView mPredictionListView;
    private PredictionAdapter mPredictionAdapter;
    private ProgressDialog pd;

    /**
     * Zero means unset for all three ids. Predictions load, and the favorite star is shown, only
     * when route, direction and stop are all greater than zero.
     */
    private int mRouteId = 0;
    private int mStopId;
    private int mDirectionId;


    /**
     * These ids let onCreateLoader and onLoadFinished tell the route-title query from the
     * direction-list query.
     */
    private final int LOADER_ID_TITLE = 1;
    private final int LOADER_ID_DIRECTION = 2;

    private ShareActionProvider mShareActionProvider;

    private View btnRateApp;

    private Context mContext;

    private CheckBox checkBoxIsFavorite;

    private AlertDialog dialog;
    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.log();
        mContext = this;
        setContentView(R.layout.activity_route_detail);

        //only do this for lite version of app
        if(Helper.isFreeVersion(getApplicationContext())) {
            adView = new AdView(this);
            LinearLayout llContainer = (LinearLayout) findViewById(R.id.llAdViewContainer);
            llContainer.addView(adView);
            if (adView != null) {
                Helper.showAd(adView);
            }
        }

        // get saved states
        if (savedInstanceState != null) {
            mRouteId = savedInstanceState.getInt("routeId");
            mDirectionId = savedInstanceState.getInt("directionId");
            mStopId = savedInstanceState.getInt("stopId");
        } else {
            Intent i = getIntent();
            mRouteId = i.getIntExtra("routeId", 0);
            mDirectionId = i.getIntExtra("directionId", 0);
            mStopId = i.getIntExtra("stopId", 0);
        }

        // The ids must be read before this call, because setupView disables the stop button when
        // there is no direction and looks up the title of the saved stop.
        setupView();

        // After a configuration change, initLoader reuses an existing loader with the same id and
        // delivers its cached cursor instead of querying again.
        LoaderManager loaderManager = getSupportLoaderManager();
        //only initialize the cursor loaders if we don't have a screen orientation change
        loaderManager.initLoader(LOADER_ID_TITLE, null, this);
        loaderManager.initLoader(LOADER_ID_DIRECTION, null, this);

        //load predictions if we have enough data
        if (mRouteId > 0 && mDirectionId > 0 && mStopId > 0) {
            // This shows the progress dialog through onPredictionTaskPreExecute. onResume checks
            // that dialog so it does not start a second task.
            processForPrediction(mRouteId, mDirectionId, mStopId);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        //load predictions if we have enough data and no load is running (onCreate may start one)
        if (mStopId > 0 && mDirectionId > 0 && mRouteId > 0 && (pd == null || !pd.isShowing())) {
            loadPrediction(mRouteId, mDirectionId, mStopId);
        }
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onPause() {
        L.log();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // Dialogs are dismissed while pausing so none stays attached to a window that may be torn
        // down.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        //cancel "Please Wait Dialog"
       if(pd != null && pd.isShowing()) {
           pd.dismiss();
       }
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        L.log();
        //Save the current item id in the event of a rotation.
        outState.putInt("routeId", mRouteId);
        outState.putInt("directionId", mDirectionId);
        outState.putInt("stopId", mStopId);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        L.log();
        super.onRestoreInstanceState(savedInstanceState);
        // Each containsKey guard keeps the current field value when a key is absent. This method
        // runs after onCreate, so it normally rewrites the same values.
        if (savedInstanceState.containsKey("routeId")) {
            mRouteId = savedInstanceState.getInt("routeId");
        }
        if (savedInstanceState.containsKey("directionId")) {
            mDirectionId = savedInstanceState.getInt("directionId");
        }
        if (savedInstanceState.containsKey("stopId")) {
            mStopId = savedInstanceState.getInt("stopId");
        }
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            L.log();
            String action = intent.getAction();
                int updatedRouteId = intent.getIntExtra("routeId", 0);
                L.log(action + "  updatedRouteId:" + updatedRouteId + "  mRouteId:");
                if (updatedRouteId != mRouteId) {
                }
        }
    };


    /**
     * Finds the views and attaches the listeners. The spinner adapter starts with a null cursor
     * and only gets rows when the direction loader finishes.
     */
    private void setupView() {
        L.log();

        btnSelectStop = (Button) findViewById(R.id.btnSelectStop);
        btnSelectStop.setTypeface(C.Font.getTypeface(getApplicationContext(), "fonts/Roboto-Light.ttf"));

        // The stop dialog is built from mDirectionId, so choosing a stop is blocked until a
        // direction is known.
        if (mDirectionId <= 0) {
            btnSelectStop.setEnabled(false);
        }

        if (mStopId != 0) {
            String stopTitle = getStopTitleForId(mStopId);
            btnSelectStop.setText(stopTitle);
        }

        checkBoxIsFavorite = (CheckBox) findViewById(R.id.checkbox_star_route_detail);
        checkBoxIsFavorite.setOnCheckedChangeListener(checkBoxStarListener);

        // setChecked fires checkBoxStarListener only on a change. That listener returns early when
        // the checked state already matches the database, so this initial sync writes nothing.
        updateCheckFavoriteVisibility();
        if (isRouteAlreadyInFavorite(mRouteId, mDirectionId, mStopId)) {
            checkBoxIsFavorite.setChecked(true);
        } else {
            checkBoxIsFavorite.setChecked(false);
        }

        btnSelectStop.setOnClickListener(btnSelectStopOnClickListener);


        //set the routePath map button
        mMapRouteButton = (ImageButton) findViewById(R.id.imageButtonRouteDetail);
        mMapRouteButton.setOnClickListener(mapRouteButtonListener);


        //prepare for direction spinner
        mDirectionsSpinner = (Spinner) findViewById(R.id.spinnerDirections);
        // The "name" and "title" columns bind to the two text views of each spinner row, in that
        // order.
        mDirectionAdapter = new CustomSimpleCursorAdapterForSpinner(this, R.layout.spinner_direction_layout,
                null,
                new String[]{"name", "title"},
                new int[]{R.id.spinner_item1, R.id.spinner_item2},
                0);

        mDirectionAdapter.setViewBinder(new DirectionSpinnerViewBinder());
        mDirectionAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_directions);
        mDirectionsSpinner.setAdapter(mDirectionAdapter);
        mDirectionsSpinner.setOnItemSelectedListener(itemSelectedListener);

        //prepare for prediction
        mPredictionListView = (ListView) findViewById(R.id.listViewPredictions);
        mPredictionAdapter = new PredictionAdapter(mContext, R.layout.prediction_listview_item, new ArrayList<Prediction>());
        //add a header to contain the margin
        View headerView = getLayoutInflater().inflate(R.layout.prediction_listview_header, null);
        mPredictionListView.addHeaderView(headerView, null, false);

        // The empty image replaces the list whenever the adapter holds no predictions.
        View emptyView = findViewById(R.id.emptyListImage);
        mPredictionListView.setEmptyView(emptyView);

        mPredictionListView.setAdapter(mPredictionAdapter);
        //set the listener with the listview
        mPredictionListView.setOnItemClickListener(predictionItemListener);

        btnRateApp = findViewById(R.id.btnRateApp);

        btnRateApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rateTheApp();
            }
        });
        // The rate button stays hidden until a non-empty prediction result arrives.
        btnRateApp.setVisibility(View.INVISIBLE);
    }

    private void updateCheckFavoriteVisibility() {
        // This uses the same all-positive test as isRouteAlreadyInFavorite, so the star is only
        // visible when a favorite lookup can actually succeed.
        if (mRouteId > 0 && mDirectionId > 0 && mStopId > 0) {
            checkBoxIsFavorite.setVisibility(View.VISIBLE);
        } else {
            checkBoxIsFavorite.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Only the route and stop ids reach the task; the direction id is accepted but not passed on.
     * The activity is both the task's context and its completion listener.
     */
    private void loadPrediction(int routeId, int directionId, int stopId) {
        // handle prediction async
        PredictionsAsyncTask predictionTask = new PredictionsAsyncTask(this, this);
        predictionTask.execute(routeId, stopId);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        L.log();
        Loader<Cursor> loader = null;
        Uri uri;
        String condition;
        String[] projection;

        // The title query fetches one route row by appending the id to the route URI. The
        // direction query fetches the route's directions filtered to useForUI. Any other id
        // returns a null loader.
        switch (id) {
            case LOADER_ID_TITLE:
                uri = ContentUris.withAppendedId(CLocal.ContentUri.getRouteUri(getApplicationContext()), mRouteId);
                projection = new String[]{
                        "title"};
                //No real condition here, just make sure the cursor is Querying by _ID field
                loader = new CursorLoader(mContext, uri, projection, null, null, null);
                break;
            case LOADER_ID_DIRECTION:
                projection = new String[]{
                        "_id",
                        "title",
                        "name"};


                // useForUI is 1 for the directions shown to the user, else 0.
                condition = "useForUI= 1";
                uri = CLocal.ContentUri.getDirectionUri(mRouteId, getApplicationContext());
                loader = new CursorLoader(mContext, uri, projection, condition, null, null);
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        L.log();
        switch (loader.getId()) {
            case LOADER_ID_TITLE:
                // The projection has only "title", so column 0 is the route title. It goes into
                // both the action bar and the label, and is kept in routeTitle.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    routeTitle = cursor.getString(0);
                    getActionBar().setTitle(routeTitle);
                    mTvTitle = (TextView) findViewById(R.id.labelRoute);
                    mTvTitle.setText(routeTitle);
                    mTvTitle.setTypeface(C.Font.getTypeface(getApplicationContext(), "fonts/Roboto-Light.ttf"));
                } else {
                    // When no route row matches, only a stack trace is printed and the title is
                    // left as it was.
                    try {
                        throw new Exception("No record found");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            case LOADER_ID_DIRECTION:
                //Adding the "Choose Direction" to the top of direction list
                String[] projection = new String[]{
                        "_id",
                        "title",
                        "name"
                };
                // The placeholder row uses the same columns as the loader projection so
                // MergeCursor can present one uniform list. Its _id of -99999 is the value the
                // selection listener and the refresh action test for. For example, directions 12
                // and 15 appear at positions 1 and 2 below the placeholder at 0.
                MatrixCursor chooseOne = new MatrixCursor(projection);
                chooseOne.addRow(new Object[]{
                        -99999,
                        "Choose Direction",
                        "Choose Direction"
                });
                Cursor newCursor = new MergeCursor(new Cursor[]{chooseOne, cursor});

                // swapCursor returns the old cursor without closing it; the loader owns the
                // cursors it delivered.
                mDirectionAdapter.swapCursor(newCursor);
                mDirectionAdapter.notifyDataSetChanged();
                //Set the spinner to the viewed itemId.
                if (mDirectionId > 0) {
                    int itemPositionDirection = getPositionForId(newCursor, mDirectionId);
                    mDirectionsSpinner.setSelection(itemPositionDirection);
                }
                break;
        }
    }

    /**
     * Walks the cursor and compares column 0 with id, so the cursor must have _id as its first
     * column. Returns 0, the "Choose Direction" row, when no row matches. The cursor is left at
     * the last row it examined.
     */
    private int getPositionForId(final Cursor c, final int id) {
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            int _id = c.getInt(0);
            if (_id == id) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        L.log();

        // Only the direction cursor is held by an adapter. The title is copied into views, so its
        // cursor needs no release here.
        switch (loader.getId()) {
            case LOADER_ID_DIRECTION:
                if (mDirectionAdapter != null) {
                    // Swapping a new cursor into the adapter removes the old one
                    mDirectionAdapter.swapCursor(null);
                    mDirectionAdapter.notifyDataSetChanged();
                }
                break;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        L.log();
        getMenuInflater().inflate(R.menu.route_detail, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Locate MenuItem with ShareActionProvider
        MenuItem itemShare = menu.findItem(R.id.menu_item_share);

        // Fetch and store ShareActionProvider
        mShareActionProvider = (ShareActionProvider) itemShare.getActionProvider();
        mShareActionProvider.setShareHistoryFileName("custom_share_history.xml");

        return true;
    }

    /**
     * Returns false without querying when any id is not positive. Otherwise it converts the three
     * ids to tags and reports true if any saved "route" row matches all four columns.
     */
    private boolean isRouteAlreadyInFavorite(int routeId, int directionId, int stopId) {
        boolean ret = false;
        if (routeId > 0 && directionId > 0 && stopId > 0) {

            String routeTag = Helper.getRouteTagForId(routeId, getApplicationContext());
            String directionTag = Helper.getDirectionTagForId(directionId, getApplicationContext());
            String stopTag = Helper.getStopTagForId(stopId, getApplicationContext());

            Cursor cc = getContentResolver().query(CLocal.ContentUri.getSavedItemsUri(getApplicationContext()),
                    new String[]{"_id"},
                    "saved_item_type=? AND route_tag=? AND direction_tag=? AND stop_tag=?",
                    new String[]{"route",
                            routeTag,
                            directionTag,
                            stopTag},
                    null);

            if (cc.getCount() > 0) {
                ret = true;
            }
            cc.close();
        }
        return ret;
    }

    /**
     * The two early returns mean the database is written only when the new checked state differs
     * from what is stored.
     */
    private  CompoundButton.OnCheckedChangeListener checkBoxStarListener = new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        //it is already here, don't do anything
        if (isChecked && isRouteAlreadyInFavorite(mRouteId, mDirectionId, mStopId)) {
            //do nothing, already in favorite
            return;
        }
        //it is not here, don't do anything
        if (!isChecked && !isRouteAlreadyInFavorite(mRouteId, mDirectionId, mStopId)) {
            //do nothing, already removed from favorite
            return;
        }

        //Time to update the database
        String routeTag = Helper.getRouteTagForId(mRouteId, getApplicationContext());
        String directionTag = Helper.getDirectionTagForId(mDirectionId, getApplicationContext());
        String stopTag = Helper.getStopTagForId(mStopId, getApplicationContext());

        if (isChecked) {
            //Try to update, if it fails, we insert a new one
            final ContentValues cv = new ContentValues();
            cv.put("saved_item_type", "route");
            cv.put("route_tag", routeTag);
            cv.put("direction_tag", directionTag);
            cv.put("stop_tag", stopTag);
            // Example: route tag 38, direction "Inbound" and stop "Main St" give "[38] INBOUND \n
            // Main St". A null route tag leaves the title starting with a space.
            String title = "";
            if (routeTag != null) {
                title = "[" + routeTag + "]";
            }
            title += " " + getRouteDirectionStopTitle(mDirectionId, mStopId);
            cv.put("title", title);

            String where = "saved_item_type=? and route_tag=? and direction_tag=?";
            String[] selectionArgs = new String[]{"route",
                    routeTag, directionTag};
            int updateCount = getContentResolver().update(CLocal.ContentUri.getSavedItemsUri(getApplicationContext()), cv, where, selectionArgs);

            if (updateCount == 0) {
                getContentResolver().insert(CLocal.ContentUri.getSavedItemsUri(getApplicationContext()), cv);

            }
        } else {
            //remove it from database
            getContentResolver().delete(CLocal.ContentUri.getSavedItemsUri(getApplicationContext()),
                    "saved_item_type=? and route_tag=? and direction_tag=?",
                    new String[]{"route",
                            routeTag,
                            directionTag});
        }


    }
};

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_item_refresh) {
            /**
             * Trigger prediction update manually
             */
            mDirectionId = (int) mDirectionsSpinner.getSelectedItemId();

            if (mDirectionId > 0 && mStopId > 0) {
                loadPrediction(mRouteId, mDirectionId, mStopId);
            }
        }
        //share this app
        else if(itemId == R.id.menu_item_share) {
            // Builds a plain-text message naming the agency from resources, gives it to the share
            // provider and also starts the send intent directly.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            String msg = "";
            String extratext = "Get real-time arrival times. ";

            String agencyFull = getResources().getString(R.string.settings_default_agency_value_readable);
            msg += "Free android app for " + agencyFull + ".";
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, msg);
            shareIntent.putExtra(Intent.EXTRA_TEXT, msg + extratext + " http://play.google.com/store/apps/details?id=" + getPackageName());
            setShareIntent(shareIntent);
            startActivity(shareIntent);
        }
        return true;
    }

    private void setShareIntent(final Intent shareIntent) {
        L.log();
        mShareActionProvider.setShareIntent(shareIntent);

    }


    private View.OnClickListener mapRouteButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The route map receives only the route id.
            Intent intent = new Intent(getApplicationContext(), RoutePathMapActivity.class);
            intent.putExtra("routeId", mRouteId);
            startActivity(intent);
        }
    };

    private View.OnClickListener btnSelectStopOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The dialog lists stops for the current direction and reports the chosen one back
            // through setStop on this activity.
            ChooseStopDialogFragment chooseStopDialogFragment = ChooseStopDialogFragment.newInstance(mDirectionId, RouteDetailFragmentActivity.this);
            chooseStopDialogFragment.show(getSupportFragmentManager(), "ChooseStopDialogFragment");
        }
    };

    /**
     * Runs two single-row queries by appending the ids to the URIs. A missing row leaves that part
     * as an empty string. Example: "Inbound" and "Main St" give "INBOUND \n Main St".
     */
    private String getRouteDirectionStopTitle(int directionId, int stopId) {
        Cursor c;
        Cursor cc;

        String directionTitle = "";
        String stopTitle = "";


        Uri directionUri = ContentUris.withAppendedId(CLocal.ContentUri.getDirectionUri(getApplicationContext()), directionId);
        c = getContentResolver().query(directionUri,
                new String[]{"title"},
                null,
                null,
                null);

        if (c.getCount() > 0) {
            c.moveToFirst();
            directionTitle = c.getString(0);
        }
        c.close();

        // query the stop title
        Uri stopUri = ContentUris.withAppendedId(CLocal.ContentUri.getStopUri(getApplicationContext()), stopId);
        cc = getContentResolver().query(stopUri,
                new String[]{"title"},
                null,
                null,
                null);

        if (cc.getCount() > 0) {
            cc.moveToFirst();
            stopTitle = cc.getString(0);
        }
        cc.close();

        return directionTitle.toUpperCase(Locale.US) + " \n " + stopTitle;

    }

    /**
     * Filled when the title loader finishes; empty until then.
     */
    String routeTitle = "";

    @Override
    public void onPredictionTaskPreExecute() {
        L.log();
        //show a Dialog here.... Loading....
        pd = ProgressDialog.show(this, "Please wait", "Contacting server for bus information", true);

    }

    @Override
    public void onPredictionTaskPostExecute(List<Prediction> predictions) {
        if (pd.isShowing()) {
            pd.dismiss();
        }

        //if there are 3 or more, show only 2 predictions
        if (predictions.size() >= 3) {
            predictions = predictions.subList(0, 2);
        }

        mPredictionAdapter.setPredictions(predictions);
        mPredictionAdapter.notifyDataSetChanged();
        // An empty result hides the rate button and shows a no-prediction dialog. The dialog is
        // skipped while the activity is finishing, and it is kept in a field so onPause can
        // dismiss it.
        if (predictions.size() <= 0) {
            btnRateApp.setVisibility(View.INVISIBLE);
            //show a dialog about No Prediction
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.dialog_message_no_prediction)
                    .setTitle(R.string.dialog_title_no_prediction);

            dialog = builder.create();
            if (!isFinishing()) {
                dialog.show();
            }
        } else {
            //show the rate app button if needed
            if (Helper.showRateAppButton(getApplicationContext()) && !Helper.hasRatedApp(getApplicationContext())) {
                btnRateApp.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void setStop(long stopId) {
        L.log();
        // Called by the stop dialog. The long id is narrowed to int before it becomes the current
        // stop and predictions load.
        mStopId = (int) stopId;
        processForPrediction(mRouteId, mDirectionId, mStopId);
    }

    private AdapterView.OnItemClickListener predictionItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            L.log();
            Bundle extras = new Bundle();
            // One is subtracted because the header takes position 0. The tapped prediction's route
            // tag and the current stop go to the vehicle map.
            extras.putString("routeTag", mPredictionAdapter.getItem(position - 1).routeTag); //minus the header position
            extras.putInt("stopId", mStopId);
            final Intent intent = new Intent(mContext, VehiclesMapActivity.class);
            intent.putExtras(extras);
            startActivity(intent);
        }
    };

    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {
            L.log();
            Spinner spinnerDirections = (Spinner) findViewById(R.id.spinnerDirections);
            int parentId = parent.getId();

            if(parentId == R.id.spinnerDirections) {

                // Selecting the placeholder disables stop selection. A different real direction
                // clears the stop, resets the button label and hides the star. Reselecting the
                // same id, as happens after the loader restores the selection, keeps the stop.
                if (parent.getSelectedItemId() == -99999) {
                    //disable the choose Stop button
                    btnSelectStop.setEnabled(false);
                } else if (parent.getSelectedItemId() != mDirectionId) {
                    //another direction: reset stopId
                    mStopId = 0;
                    //reset stopTitle
                    btnSelectStop.setText("Select Stop");
                    btnSelectStop.setEnabled(true);
                    updateCheckFavoriteVisibility();
                }

            // mDirectionId is updated only after the comparison above, which needs the previous
            // value.
            mDirectionId = (int) spinnerDirections.getSelectedItemId();

                // After a direction change the stop is 0, so the lookup returns false and the box
                // is unchecked. The star listener then sees an unchecked state with no favorite
                // stored and deletes nothing.
                if (mDirectionId != -99999) {
                    //Update the checkbox for isFavorite
                    if (isRouteAlreadyInFavorite(mRouteId, mDirectionId, mStopId)) {

                        checkBoxIsFavorite.setChecked(true);
                    } else {
                        checkBoxIsFavorite.setChecked(false);
                    }
                }
        }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            //do nothing
        }
    };

    private void processForPrediction(int routeId, int directionId, int stopId) {
        // The button label comes from the mStopId field rather than the parameter; both callers
        // pass that same field.
        btnSelectStop.setEnabled(true);
        //set up btnSelectStop
        String stopTitle = getStopTitleForId(mStopId);
        btnSelectStop.setText(stopTitle);
        loadPrediction(routeId, directionId, stopId);

        //Update the checkbox for isFavorite
        if (isRouteAlreadyInFavorite(routeId, directionId, stopId)) {
            checkBoxIsFavorite.setChecked(true);
        } else {
            checkBoxIsFavorite.setChecked(false);
        }
        // The star is shown only after the three ids have been checked, mirroring the same test in
        // setupView.
        updateCheckFavoriteVisibility();
    }

    /**
     * Returns null when no stop row matches the id.
     */
    private String getStopTitleForId(int stopId) {
        //query the stop title
        String stopTitle = null;
        Uri stopUri = ContentUris.withAppendedId(CLocal.ContentUri.getStopUri(getApplicationContext()), stopId);
        Cursor c = getContentResolver().query(stopUri,
                new String[]{"title"},
                null,
                null,
                null);

        if (c.getCount() > 0) {
            c.moveToFirst();
            stopTitle = c.getString(0);
        }
        c.close();
        return stopTitle;
    }

    public void rateTheApp() {
        // The rated flag is stored before the store listing opens, so later results no longer show
        // the button.
        Helper.setHasRatedApp(getApplicationContext(), true);
        //Launch the Play Store app for this app
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
        startActivity(intent);
    }

}
