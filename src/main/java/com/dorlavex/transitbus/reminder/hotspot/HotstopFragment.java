/*
 * Shows the user's hotstops, which are geofences kept in a SimpleGeofenceStore, and adds or
 * deletes them through Google Play services. Adding goes from the menu to ChooseHotstopActivity
 * and back through onActivityResult, which reads the chosen stop and hands it to the
 * GeofenceRequester. Deleting goes from the adapter's callback through a confirmation dialog to
 * the GeofenceRemover. The store is only written when a local status broadcast arrives, and the
 * list is rebuilt after that. Each rebuild connects an activity recognition client, which turns
 * activity updates on while any fence exists and off otherwise.
 */
package com.dorlavex.transitbus.reminder.hotspot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.Geofence;
import com.dorlavex.core.f.hotstop.GeofenceTransitionIntentService;
import com.dorlavex.transitbus.C;
import com.dorlavex.transitbus.CLocal;
import com.dorlavex.transitbus.MyInterfaces;
import com.dorlavex.transitbus.utilities.Helper;
import com.dorlavex.core.utils.L;
import com.dorlavex.transitcore.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The hosting activity must implement OnShareMenuItemSelectedListener and OnHotstopActive, since
 * onAttach casts it to both and throws ClassCastException otherwise; the fragment itself is the
 * adapter's delete callback and the recognition client's connection callbacks.
 */
public class  HotstopFragment extends Fragment implements HotStopAdapter.HotstopImplementor, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

    // The store where current geofences are persisted
    private SimpleGeofenceStore store = null;
    /**
     * Request code for ChooseHotstopActivity; onActivityResult acts only on results carrying this
     * code together with RESULT_OK.
     */
    protected static final int NEW_HOT_STOP_REQUEST_CODE = 25646;
    /**
     * Fences built from the last chosen stop; the added-broadcast handler looks up the reported id
     * here to find what to save in the store.
     */
    private List<SimpleGeofence> simpleGeofences;
    private ListView listViewHotstops;
    private HotStopAdapter adapterHotstops;
    private AlertDialog dialog = null;
    private GeofenceRequester requester;
    private GeofenceRemover remover;
    /**
     * Targets GeofenceTransitionIntentService; it is created in onCreateView and used in
     * refreshHotstopsListview to remove all fences once the store is empty.
     */
    private PendingIntent pendingIntentGeofences;
    AdView adView;
    ActivityRecognitionClient mActivityRecognitionClient;
    /**
     * Set by refreshHotstopsListview before it connects the recognition client, then read in
     * onConnected to choose between requesting and removing updates.
     */
    private boolean shouldRequestActivityUpdate = false;
    private PendingIntent detectedActivityCallbackIntent;
    private MyInterfaces.OnShareMenuItemSelectedListener shareMenuItemSelectedListener;
    private MyInterfaces.OnHotstopActive onHotstopActiveListener;
    boolean shouldDisconnect = false;


    /* Creates an instance of this fragment */
    public static Fragment newInstance(Bundle bundle) {
        L.log();
        HotstopFragment instance = new HotstopFragment();
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach must run before onCreateView and onResume, which read the store and use the
        // remover created here.
        store = new SimpleGeofenceStore(activity);

        // Instantiate a Geofence remover
        remover = new GeofenceRemover(activity);

        shareMenuItemSelectedListener = (MyInterfaces.OnShareMenuItemSelectedListener)activity;
        onHotstopActiveListener = (MyInterfaces.OnHotstopActive)activity;

        // Instantiate a Geofence requester
        requester = new GeofenceRequester(activity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        L.log();

        if (requestCode == NEW_HOT_STOP_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Assumes the result Intent carries extras; Bundle.getInt yields 0 when stopId is
            // missing.
            int stopId = data.getExtras().getInt("stopId");
            L.log("hotstop selected: " + stopId);

            // Appends the stop id to the stops URI to query just that stop's title and
            // coordinates.
            Uri stopUri = ContentUris.withAppendedId(CLocal.ContentUri.getStopUri(getActivity()), stopId);
            String col[] = new String[] {
                    "title", "lat", "lon"
            };
            Cursor c = getActivity().getContentResolver().query(stopUri, col, null, null, null);

            List<Geofence> geofences = new ArrayList<Geofence>();
            simpleGeofences = new ArrayList<SimpleGeofence>();
            // Only the first row is used. The stop title becomes the geofence request id, which
            // later serves as the list row title and as the key for store and broadcast lookups.
            if (c.getCount() > 0)
            {
                c.moveToFirst();
                String geofenceId = c.getString(0);
                double latitude = c.getDouble(1);
                double longitude = c.getDouble(2);
                // Each fence gets a fixed radius of 215 and an expiration of
                // DateUtils.WEEK_IN_MILLIS, which is 604,800,000 ms, and fires on entry only.
                float radius = 215;
                long expiration = DateUtils.WEEK_IN_MILLIS; // a week in milliseconds
                int transition = Geofence.GEOFENCE_TRANSITION_ENTER;
                SimpleGeofence newGeofenceObj = new SimpleGeofence(geofenceId, latitude, longitude, radius, expiration, transition);
                simpleGeofences.add(newGeofenceObj);
                // Geofence object
                Geofence newGeofence = newGeofenceObj.toGeofence();
                geofences.add(newGeofence);

                c.moveToNext();
            }
            c.close();

            // Registration is only tried when Helper reports Play services connected; otherwise
            // nothing is added, and the list stays as it was because the store is only written
            // from broadcasts.
            if (Helper.servicesConnected(getActivity())) {
                requester.addGeofences(geofences);
            }
        }
    }


    @Override
    public void deleteHotstop(final String id) {
        L.log();
        AlertDialog ad = new AlertDialog.Builder(getActivity())
                .setTitle("Confirm Delete")
                .setMessage("Delete this hotstop?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        List<String> fenceIdList= new ArrayList<String>();
                        fenceIdList.add(id);
                        if (Helper.servicesConnected(getActivity())) {
                            remover.removeGeofencesById(fenceIdList);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // do nothing
                    }
                }).create();
        ad.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        getActivity().getActionBar().setTitle(getResources().getString(R.string.title_hotstops));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.hotstops, menu);

        MenuItem addMenuItem = menu.findItem(R.id.menu_item_add_new_hotstop);
        // The add item gets its own click listener, so onOptionsItemSelected only has to handle
        // share; it returns false for any other item so the activity can still handle it.
        addMenuItem.setOnMenuItemClickListener(addHotstopClickListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean shouldReturn = false;
        int itemId = item.getItemId();

        if (itemId == R.id.menu_item_share) {
            shareMenuItemSelectedListener.shareMenuItemClicked(item);
            shouldReturn = true;
        }
        return shouldReturn;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        L.log();

        View v = inflater.inflate(R.layout.fragment_hotspots, null, false);

        // The ad view is only built in the free version; otherwise adView stays null, which
        // onResume, onPause and onDestroy check before touching it.
        if (Helper.isFreeVersion(getActivity())) {
            adView = new AdView(getActivity());
            LinearLayout llContainer = (LinearLayout)v.findViewById(R.id.llAdViewContainer);
            llContainer.addView(adView);
            if (adView != null) {
                Helper.showAd(adView);
            }
        }
        listViewHotstops = (ListView)v.findViewById(R.id.listview_hotstops);

        TextView tv = (TextView)v.findViewById(R.id.hotstop_home_message);
        tv.setTypeface(C.Font.getTypeface(getActivity(), "fonts/Roboto-Light.ttf"));

        // This first adapter uses the application context; refreshHotstopsListview, which runs
        // right after in onResume, replaces it with one built on the activity.
        List<Geofence> fences = store.getAllGeofence();
        adapterHotstops = new HotStopAdapter(getActivity().getApplicationContext(), fences, this);

        listViewHotstops.setAdapter(adapterHotstops);

        Intent intent = new Intent(getActivity(), GeofenceTransitionIntentService.class);
        // PendingIntent that starts the service handling geofence transitions
        pendingIntentGeofences = PendingIntent.getService(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        L.log();

        // Register the broadcast receiver to receive status updates
        IntentFilter filter = new IntentFilter();
        // Subscribes to the three status actions under the location-services category; onPause
        // unregisters the receiver, so broadcasts only reach the fragment while it is resumed.
        filter.addAction("com.example.android.geofence.ACTION_GEOFENCES_ADDED");
        filter.addAction("com.example.android.geofence.ACTION_GEOFENCES_DELETED");
        filter.addAction("com.example.android.geofence.ACTION_GEOFENCES_ERROR");
        filter.addCategory("com.example.android.geofence.CATEGORY_LOCATION_SERVICES");

        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(broadcastReceiver, filter);

        refreshHotstopsListview();

        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Reads the store again and sets shouldRequestActivityUpdate before connecting a new
     * recognition client, so that onConnected sees the right value. An empty store also removes
     * every geofence registered with pendingIntentGeofences, and a non-empty one asks the activity
     * to check GPS. The adapter is rebuilt around the list just read.
     */
    private void refreshHotstopsListview() {
        L.log();

        List<Geofence> fences = store.getAllGeofence();
        int fenceSize= fences.size();
        // A new client is made on every refresh; onConnected disconnects it once it has requested
        // or removed updates.
        mActivityRecognitionClient = new ActivityRecognitionClient(getActivity(), this, this);

        if (fenceSize > 0) {
            shouldRequestActivityUpdate = true;
        }
        else {
            remover.removeGeofencesByIntent(pendingIntentGeofences);
            shouldRequestActivityUpdate = false;
        }

        if (fences.size() > 0) {
            onHotstopActiveListener.buildAlertMessageIfNoGps();
        }
        mActivityRecognitionClient.connect();

        adapterHotstops = new HotStopAdapter(getActivity(), fences, this);

        listViewHotstops.setAdapter(adapterHotstops);
        adapterHotstops.notifyDataSetChanged();
    }


    /**
     * Each branch reads only the first id in the status array, so a broadcast that lists several
     * fences updates the store for just one of them.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            L.log();

            String action = intent.getAction();
            L.log(action);

            if (action.equals("com.example.android.geofence.ACTION_GEOFENCES_ADDED"))
            {
                L.log("com.example.android.geofence.ACTION_GEOFENCES_ADDED");

                String[] fenceIds = intent.getExtras().getStringArray("com.ralratra.transitbus.EXTRA_GEOFENCE_STATUS_IDS");

                if (fenceIds != null && fenceIds.length != 0) {
                    String senderFenceId = fenceIds[0];
                    // Matches the reported id against the fences built in onActivityResult; a
                    // match is saved under that id and the list is rebuilt.
                    for (SimpleGeofence sgObj : simpleGeofences)
                    {
                        if (senderFenceId.equals(sgObj.getId())) {
                            store.setGeofence(senderFenceId, sgObj);

                            refreshHotstopsListview();
                        }
                    }
                }
            }
            else if (action.equals("com.example.android.geofence.ACTION_GEOFENCES_DELETED"))
            {
                String[] fenceIds = intent.getExtras().getStringArray("com.ralratra.transitbus.EXTRA_GEOFENCE_STATUS_IDS");

                if (fenceIds != null && fenceIds.length > 0) {
                    String removedGeofence= fenceIds[0];

                    // Remove it
                    store.clearGeofence(removedGeofence);
                    // Because the store is cleared first, the rebuilt list no longer shows the
                    // fence, and an empty store then also removes geofences by pending intent.
                    refreshHotstopsListview();
                }
            }
            else if (action.equals("com.example.android.geofence.ACTION_GEOFENCES_ERROR"))
            {
                L.log("com.example.android.geofence.ACTION_GEOFENCES_ERROR");
                String msgToDisplay;
                int errorCode = intent.getExtras().getInt("com.example.android.geofence.EXTRA_GEOFENCE_STATUS");
                // Code 1000 gets the location-access message; 1 and every other code fall through
                // to the same generic text.
                switch (errorCode) {
                    case 1:
                        msgToDisplay = "An unspecified error occurred; no more specific information is available.";
                        break;
                    case 1000:
                        msgToDisplay = "Geofence service is not available now. Typically this is because the user turned off location access in settings > location access.";
                        break;
                    default:
                        msgToDisplay = "An unspecified error occurred; no more specific information is available.";
                        break;
                }
                AlertDialog ad = new AlertDialog.Builder(getActivity())
                        .setTitle("Error")
                        .setMessage(msgToDisplay).create();
                ad.show();
            }
        }
    };

    /**
     * Opens ChooseHotstopActivity for a result; the chosen stop id comes back to onActivityResult
     * under NEW_HOT_STOP_REQUEST_CODE.
     */
    private MenuItem.OnMenuItemClickListener addHotstopClickListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            L.log();

            Intent intent = new Intent(getActivity(), ChooseHotstopActivity.class);
            startActivityForResult(intent, NEW_HOT_STOP_REQUEST_CODE);
            return true;
        };
    };
    
    /**
     * The built dialog is kept in the dialog field so that onPause can dismiss it if it is still
     * showing; showing it is left to the caller.
     */
    public AlertDialog getErrorAlertDialog(String title, String message) {
        L.log();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        dialog = builder.setTitle(title).setMessage(message).create();
        return dialog;
    }

    @Override
    public void onPause() {
        L.log();

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // Pairs with the registration in onResume, so no status broadcast is handled while the
        // fragment is paused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);

        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // A FragmentActivity takes only the lower 16 bits of a request code.
        int CONNECTION_FAILURE_RESOLUTION_REQUEST = 15416;
        // When Play services offers a resolution, its activity is started with the request code
        // above; otherwise an error dialog is built for the error code.
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(getActivity(), CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                // Log the error
                e.printStackTrace();
            }
        } else {
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), getActivity(), CONNECTION_FAILURE_RESOLUTION_REQUEST);
        }

    }

    @Override
    public void onConnected(Bundle connectionHint) {
        L.log();

        // Request code 0 with FLAG_UPDATE_CURRENT returns the existing matching PendingIntent if
        // there is one, so the removal branch targets the same intent that an earlier request
        // used.
        Intent intent = new Intent(getActivity(), ActivityDetectIntentService.class);
        // PendingIntent that starts the service handling detected activities
        detectedActivityCallbackIntent = PendingIntent.getService(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // While fences exist, detected activities are delivered every 15000 ms, that is 15
        // seconds; with none, earlier updates for the same PendingIntent are cancelled.
        if (shouldRequestActivityUpdate && mActivityRecognitionClient.isConnected()) {
            mActivityRecognitionClient.requestActivityUpdates(15000, detectedActivityCallbackIntent);
        }
        else {
            mActivityRecognitionClient.removeActivityUpdates(detectedActivityCallbackIntent);
        }
        // The updates go on to the PendingIntent, so the client is no longer needed.
        mActivityRecognitionClient.disconnect();
    }

    @Override
    public void onDisconnected() {
        L.log();

    }
}
