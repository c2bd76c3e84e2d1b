/*
 * Shows the user's unexpired hotstops in a list and lets them add one (up to two) or delete one.
 * Each change goes through HotstopManager, together with a location-services client that this
 * fragment owns. The client is built in onCreate, connected in onResume and disconnected in
 * onDestroy. Adding starts a stop chooser activity, and its result is wrapped in a Hotstop and
 * handed to the manager. The list is refilled on each resume and whenever the manager's local
 * broadcast arrives after its geofence callbacks run, so the list does not change straight after
 * an add or delete.
 */
package com.dorlavex.core.f.hotstop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorlavex.core.ActionBarCallback;
import com.dorlavex.core.BaseFragment;
import com.dorlavex.core.DrawerAdapterSelectionCallback;
import com.dorlavex.core.MainActivity;
import com.dorlavex.core.R;
import com.dorlavex.core.f.shared.OnShareMenuItemSelectedListener;
import com.dorlavex.core.f.shared.TagListener;
import com.dorlavex.core.models.Hotstop;
import com.dorlavex.core.models.Stop;
import com.dorlavex.core.utils.ConnectivityHelper;
import com.dorlavex.core.utils.Helper;
import com.dorlavex.core.utils.L;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own list-row listener, tag provider and location client callback target. The host
 * activity must implement OnShareMenuItemSelectedListener, because onCreate casts to it
 * unconditionally; the drawer and action bar callbacks are optional.
 */
public class HotstopFragment extends BaseFragment implements TagListener,
        HotStopAdapter.HotstopAdapterListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Returned by onGetTag and also passed to the stop chooser as the "from_class" extra.
     */
    private static final String TAG = HotstopFragment.class.getName();
    /**
     * Matched in onActivityResult to pick out the chooser's result; any other request code goes
     * only to the superclass.
     */
    private static final int NEW_HOT_STOP_REQUEST_CODE = 25646;

    /**
     * Set from getActivity() in onCreate and used for toasts, dialogs and the adapter built by
     * reloadList.
     */
    private Context mContext;

    private OnShareMenuItemSelectedListener shareMenuItemSelectedListener;
    private DrawerAdapterSelectionCallback drawerAdapterCallback;
    private ActionBarCallback actionbarCallback;

    private HotStopAdapter adapter;
    private ListView mListView;

    /**
     * Replaced rather than mutated by onCreateView and reloadList; it starts empty, so it is not
     * null before the first load.
     */
    private List<Hotstop> hotstops = new ArrayList<>();
    private GoogleApiClient mGoogleApiClient;
    boolean shouldDisconnect = false;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it receives the manager's updates
     * for the fragment's whole life, including while paused.
     */
    private GeofenceBroadcastReceiver geofenceBroadcastReceiver;

    public HotstopFragment() {
        super();
    }

    /**
     * Attaches an empty argument bundle; the fragment reads no arguments.
     */
    public static HotstopFragment newInstance() {
        L.log();

        HotstopFragment fragment = new HotstopFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called when the connect() made in onResume fails. If Play services offers a resolution, that
     * activity is started for a result; otherwise the platform error dialog is shown. No retry
     * happens here, and connect() is next called on the following onResume.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        // Used as the request code for both the resolution activity and the error dialog; a
        // FragmentActivity takes only the lower 16 bits.
        final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 15416;

        /*
         * Google Play services can resolve some errors it detects. If the error has a
         * resolution, try sending an Intent to start a Google Play services activity
         * that can resolve error.
         */
        if (connectionResult.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(
                        this.getActivity(),
                        CONNECTION_FAILURE_RESOLUTION_REQUEST);

            /*
             * Thrown if Google Play services canceled the original
             * PendingIntent
             */
            } catch (IntentSender.SendIntentException e) {

                // Log the error
                e.printStackTrace();
            }
        } else {

            // If no resolution is available, display a dialog to the user with the error.
            GooglePlayServicesUtil.showErrorDialogFragment(
                    connectionResult.getErrorCode(),
                    this.getActivity(),
                    CONNECTION_FAILURE_RESOLUTION_REQUEST);
        }
    }

    /**
     * Only logs; callers check isConnected() themselves before using the client.
     */
    @Override
    public void onConnectionSuspended(int i) {
        L.log();
    }

    /**
     * Only logs; nothing waits for the connection to complete.
     */
    @Override
    public void onConnected(Bundle bundle) {
        L.log();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called, which adds the share and add-hotstop
        // items.
        this.setHasOptionsMenu(true);
        mContext = getActivity();
        // Unchecked cast: if the host activity does not implement the share listener, this throws
        // ClassCastException.
        shareMenuItemSelectedListener =  (OnShareMenuItemSelectedListener) getActivity();

        // Built but not connected here; onResume calls connect(), and the manager's geofence calls
        // do nothing until the client is connected.
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // This action string must match the one that HotstopManager.sendBroadcastGeofenceUpdated
        // sets, or the list never refreshes after a change.
        IntentFilter filter = new IntentFilter("ASZXVL GEOFENCE ADDED");
        geofenceBroadcastReceiver = new GeofenceBroadcastReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(geofenceBroadcastReceiver, filter);

        // These optional callbacks stay null when the activity lacks them, and onResume checks for
        // that.
        if(getActivity() instanceof DrawerAdapterSelectionCallback) {
            drawerAdapterCallback = (DrawerAdapterSelectionCallback) getActivity();
        }
    
        if(getActivity() instanceof ActionBarCallback) {
            actionbarCallback = (ActionBarCallback) getActivity();
        }
    }




    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.hotstops, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int itemId =  item.getItemId();
        // Share is the only item reported as handled; every other item, including the add item,
        // returns false.
        if (itemId == R.id.menu_item_share) {

            shareMenuItemSelectedListener.launchShareIntent(item);

            result = true;

        } else {
            if ((itemId == R.id.menu_item_add_new_hotstop)) { // add another hotstop

                // Counts the adapter's rows, which are the unexpired hotstops as last loaded; with
                // two already shown, a toast refuses a third.
                if(mListView.getCount() >= 2) {
                    Toast.makeText(mContext, R.string.only_two_alarms_remove_one_to_create_another_, Toast.LENGTH_SHORT).show();
                } else {

                    // check if gps is on .. if not display dialog to user
                    if(!ConnectivityHelper.isLocationOn(getActivity())) {
                        ConnectivityHelper.showGpsWifiDialog(getActivity());
                    } else {

                        // Opens the stop chooser; its result comes back through onActivityResult
                        // under NEW_HOT_STOP_REQUEST_CODE.
                        Intent intent = new Intent(getActivity(), HotstopChooseStopActivity.class);
                        intent.putExtra("from_class", TAG);
                        startActivityForResult(intent, NEW_HOT_STOP_REQUEST_CODE);
                    }
                }
            }

            // Logged for every item other than share, whether or not the add went ahead, including
            // when the limit is reached or location is off.
            FirebaseAnalytics

                    .getInstance(getContext()).logEvent("hotstop_click_add", null);

        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        L.log();
        if(requestCode == NEW_HOT_STOP_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The chooser returns the chosen stop's row id under "stopRowId"; it is looked up
                // as a Stop, and a null lookup adds nothing.
                Bundle extras = data.getExtras();
                final long stopRowId = extras.getLong("stopRowId");
                Stop stop =  Helper.getInstance().getStopObjectForRowId(stopRowId, getActivity());

                L.log("stop : " + stop);
                if(stop != null) {
                    final Hotstop hotStop = new Hotstop(stop);

                    try {
                        // Passes the current client to the manager, which re-registers all
                        // unexpired hotstops plus this one. The list refreshes later from the
                        // broadcast, and the analytics event is logged before the geofence result
                        // is known.
                        HotstopManager.getInstance().addHotstop(getActivity(), hotStop, mGoogleApiClient);

                        FirebaseAnalytics

                                .getInstance(getContext()).logEvent("hotstop_alarm_added", null);

                    } catch (IOException e) {
                        L.printStackTrace(e);
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        L.log();
        // The Helper frame container only supplies layout params, since attachToRoot is false.
        View rootView = inflater.inflate(R.layout.fragment_hotspots, Helper.buildFrameLayoutContainer(getActivity()), false);

        mListView = (ListView) rootView.findViewById(R.id.listview_hotstops);

        TextView tvMessage = (TextView) rootView.findViewById(R.id.hotstop_home_message);

        try {
            // On IOException, hotstops keeps its earlier value (empty on first creation), and the
            // list shows the empty view.
            hotstops = HotstopManager.getInstance().getUnExpiredHotstops(getActivity());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This adapter is soon replaced, because onResume, which follows onCreateView, calls
        // reloadList.
        adapter = new HotStopAdapter(getActivity().getApplicationContext(), hotstops, this);

        TextView emptyView = (TextView) rootView.findViewById(R.id.empty);
        mListView.setEmptyView(emptyView);
        mListView.setAdapter(adapter);

        FirebaseAnalytics
                .getInstance(getContext()).logEvent("hotstop_enter", null);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        L.log();
        // Connecting is asynchronous; a delete tapped before the client connects is refused by the
        // check in onDeleteClicked.
        mGoogleApiClient.connect();
        try {
            // Reloading on every resume picks up hotstops that expired or changed while the
            // fragment was hidden.
            reloadList(getActivity());
        } catch (IOException e) {
            e.printStackTrace();
        }
    
        // Marks this screen in the drawer and sets the title, only when the activity provides
        // those callbacks.
        if(drawerAdapterCallback != null) {
            drawerAdapterCallback.setDrawerItemSelection(MainActivity.HOTSPOTS_DRAWERITEM);
        }
        if(actionbarCallback != null) {
            actionbarCallback.setActionBarTitle(getString(R.string.title_hotstops));
        }
    }


    @Override
    public void onDeleteClicked(final Hotstop hotStop) {
        L.log();
        // The manager returns silently when the client is disconnected, so this check shows the
        // user a toast instead of running a delete that does nothing.
        if(!mGoogleApiClient.isConnected()) {
            Toast.makeText(getActivity(), "Google play services is not connected", Toast.LENGTH_SHORT).show();
        } else {

            AlertDialog confirmDialog = new AlertDialog.Builder(getActivity()).setMessage(R.string.delete_this_hotstop_).setPositiveButton(
                    R.string.delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            try {
                                // Runs only on the positive button. The manager clears every
                                // stored geofence and re-adds the remaining ones, and the list
                                // updates when its broadcast arrives.
                                HotstopManager.getInstance().removeHotstop(getActivity(), hotStop, mGoogleApiClient);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }
                    }).setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Cancel only closes the dialog; no hotstop is touched.
                            dialog.dismiss();
                        }
                    }).create();

            confirmDialog.show();
        }

    }

    /**
     * Builds a fresh adapter instead of updating the old one. It uses mContext, so it must run
     * after onCreate, and mListView, so it must run after onCreateView.
     */
    private void reloadList(Context context) throws IOException {
        L.log();
        hotstops = HotstopManager.getInstance().getUnExpiredHotstops(context);

        adapter = new HotStopAdapter(mContext, hotstops, HotstopFragment.this);
        mListView.setAdapter(adapter);
    }



    /**
     * Builds a titled alert on mContext but does not show it; the caller must call show().
     */
    public AlertDialog getErrorAlertDialog(String title, String message) {
        L.log();
        AlertDialog.Builder adb = new AlertDialog.Builder(mContext);

        adb.setTitle(title);
        adb.setMessage(message);
        return adb.create();
    }




    @Override
    public void onPause() {
        L.log();
        super.onPause();
    }

    /**
     * The client stays connected from the first resume to here, as the chooser's result arrives
     * before onResume.
     */
    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so no later broadcast reaches this fragment's
        // list.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(geofenceBroadcastReceiver);
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public String onGetTag() {
        return TAG;
    }

    /**
     * A non-static inner class, so onReceive can call the fragment's reloadList using the context
     * the broadcast is delivered with.
     */
    class GeofenceBroadcastReceiver extends BroadcastReceiver {

        public GeofenceBroadcastReceiver() {}


        @Override
        public void onReceive(Context context, Intent intent) {

            L.log((intent == null?"intent is null":"intent is okay"));
            if(intent != null) {

                // The filter already admits only this action, so this check is a second guard; on
                // a match, the whole list and adapter are rebuilt.
                if(intent.getAction().equals("ASZXVL GEOFENCE ADDED")) {
                    try {
                        reloadList(context);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
