/*
 * Keeps the stored list of hotstops and their location-services geofences in step, with one
 * enter-geofence per hotstop. Every change rebuilds the whole set: the unexpired hotstops are
 * read, all stored ones are removed from location services and deleted from storage, and the new
 * list is registered again and merged into storage once that succeeds. Both the remove and the add
 * step are asynchronous, use a 3-second callback timeout and end with the local broadcast that the
 * list screen listens for. Both steps do nothing while the client is disconnected.
 */
package com.dorlavex.core.f.hotstop;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.dorlavex.core.models.Hotstop;
import com.dorlavex.core.utils.L;
import com.dorlavex.core.utils.SharedPreferenceHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HotstopManager {

    private static HotstopManager instance;

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance; the
     * manager holds no state of its own.
     */
    public synchronized static HotstopManager getInstance() {
        L.log();
        if (instance == null) {
            instance = new HotstopManager();
        }
        return instance;
    }


    /**
     * Returns before building anything if the list is empty. Hotstops with a null or empty
     * geofence id are skipped, and if none are left, nothing is sent.
     */
    private void addHotstops(final Context context, final List<Hotstop> hotstops, GoogleApiClient googleApiClient) {

        L.log();
        if(hotstops.size() == 0) {
            L.log("no hotstops to add .. returning");
            return;
        }

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        for (Hotstop hotstop : hotstops) {
            String geofenceId = hotstop.getGeofenceId();
            if(geofenceId != null && geofenceId.length() != 0) {
                // 10,800,000 ms is 3 hours, the same window getUnExpiredHotstops uses. Here it
                // counts from registration, so a re-registered hotstop gets a fresh 3 hours from
                // location services while its created time stays unchanged.
                Geofence geofence = new Geofence.Builder()
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                        .setExpirationDuration( 10800000L )
                        .setRequestId(geofenceId)
                        .setCircularRegion( hotstop.getStop().lat, hotstop.getStop().lon,  315f) // 315 meters
                        .build();

                builder.addGeofence(geofence);
            }
        }

        GeofencingRequest geofencingRequest = builder.build();
        if(geofencingRequest.getGeofences().size() == 0) {
            L.log("geofencingRequest size is 0 returning...");
            return;
        }

        Intent intent = new Intent(context, GeofenceTransitionIntentService.class);
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls, so
        // every registration delivers to the same service.
        PendingIntent pendingIntent = PendingIntent.getService(context, GeofenceTransitionIntentService.REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The geofencing API refuses a client that is not connected: nothing is sent.
        if(!googleApiClient.isConnected()) {
            L.log("googleApiClient is NOT connected.");
            return;
        }

        PendingResult<Status> pendingResult = LocationServices.GeofencingApi.addGeofences(
                googleApiClient,
                geofencingRequest,
                pendingIntent
        );

        // On success, each hotstop not already stored (compared with equals through contains) is
        // appended, and the list is saved and broadcast. On failure or timeout, nothing is stored
        // and no broadcast is sent.
        pendingResult.setResultCallback(new ResultCallback<Status>() {

            @Override
            public void onResult(Status status) {

                if(status.isSuccess()) {
                    List<Hotstop> existingHotstops = SharedPreferenceHelper.getHotstops(context);
                    for (Hotstop hotstop : hotstops) {

                        if(!existingHotstops.contains(hotstop)) {
                            existingHotstops.add(hotstop);
                        }
                    }
                    SharedPreferenceHelper.setHotstops(context, existingHotstops);
                    sendBroadcastGeofenceUpdated(context);
                }

            }
        }, 3, TimeUnit.SECONDS);

    }


    private void sendBroadcastGeofenceUpdated(Context context) {
        L.log();
        Intent intent = new Intent();
        intent.setAction("ASZXVL GEOFENCE ADDED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Keeps hotstops created less than 10,800,000 ms (3 hours) ago: one created 2 hours ago is
     * kept, and one created exactly 3 hours ago is dropped. Returns a new list that the caller may
     * change.
     */
    public List<Hotstop> getUnExpiredHotstops(Context context) throws IOException {
        L.log();
        List<Hotstop> hotstops = SharedPreferenceHelper.getHotstops(context);
        List<Hotstop> unexpiredHotstops = new ArrayList<>();
        for(Hotstop ht : hotstops) {
            if(System.currentTimeMillis() - ht.getCreated() < 10800000L) {
                unexpiredHotstops.add(ht);
            }
        }

        return unexpiredHotstops;
    }


    /**
     * The unexpired list is read before clearing, because the clear's callback deletes stored
     * entries. Example: with stored hotstops created 1 hour and 4 hours ago, the list becomes the
     * first one plus the new one, both stored ones are removed, and two geofences are registered.
     * No count limit is applied here.
     */
    public void addHotstop(Context context, Hotstop stop, GoogleApiClient googleApiClient) throws IOException {
        L.log();
        List<Hotstop> hotstops = getUnExpiredHotstops(context);
        clearHotstops(context, googleApiClient);
        hotstops.add(stop);

        addHotstops(context, hotstops, googleApiClient);
    }


    /**
     * Drops every entry equal to stop and re-registers the rest. If none remain, addHotstops
     * returns early, and only the clear's broadcast updates the screen.
     */
    public void removeHotstop(Context context, Hotstop stop, GoogleApiClient googleApiClient) throws IOException {
        L.log();
        List<Hotstop> hotstops = getUnExpiredHotstops(context);
        clearHotstops(context, googleApiClient);

        for(Iterator<Hotstop> it = hotstops.iterator(); it.hasNext(); ) {
            Hotstop h = it.next();
            if(h.equals(stop)) {
                it.remove();
            }
        }

        addHotstops(context, hotstops, googleApiClient);
    }



    /**
     * Removes geofences by id. The callback deletes these entries from storage and broadcasts
     * whatever the status, timeout included. If the list is empty or the client is disconnected,
     * it returns before storage is touched.
     */
    private void removeHotstops(final Context context, final List<Hotstop> hotstops, GoogleApiClient googleApiClient) {
        L.log(hotstops.size());

        if(hotstops.size() == 0) {
            L.log("no hotstops to remove..returning");
            return;
        }

        if(!googleApiClient.isConnected()) {
            L.log("googleApiClient is NOT connected.");
            return;
        }

        List<String> geofenceIds = new ArrayList<>();

        for(Hotstop stop : hotstops) {
            String geofenceId = stop.getGeofenceId();
            geofenceIds.add(geofenceId);
        }


        PendingResult<Status> pending = LocationServices.GeofencingApi.removeGeofences(googleApiClient, geofenceIds);
        pending.setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                SharedPreferenceHelper.deleteHotstops(context, hotstops);
                sendBroadcastGeofenceUpdated(context);
            }
        }, 3, TimeUnit.SECONDS);
    }


    /**
     * Clears every stored hotstop, expired ones too, so expired entries leave storage on each add
     * or remove.
     */
    private void clearHotstops(Context context, GoogleApiClient googleApiClient) throws IOException {
        L.log();
        List<Hotstop> hotstops = SharedPreferenceHelper.getHotstops(context);
        removeHotstops(context, hotstops, googleApiClient);
    }


    /**
     * Returns every stored hotstop, with no expiry filter.
     */
    public List<Hotstop> getHotstops(Context context) throws IOException {

        L.log();
        return SharedPreferenceHelper.getHotstops(context);
    }

    /**
     * Zero or past times give "now". Seconds and minutes are truncated by integer division, while
     * hours are rounded up by adding one: 90,000 ms gives "1 min", 3,599,999 ms gives "59 min",
     * and 7,200,000 ms gives "3 hr".
     */
    public static String getApproxHotstopExpiryTimeLeft(long futureTime) {

        String result;

        long diff = futureTime - System.currentTimeMillis();
        if(diff <= 0 ) {
            result = "now";
        }else {

            long diffInSecs = diff/1000;

            if(diffInSecs < 60) {
                result = diffInSecs + " sec";
            } else {
                long diffInMins = diffInSecs/60;
                if(diffInMins < 60) {
                    result = diffInMins + " min";
                } else {
                    long diffInHours = diffInMins/60;
                    result = (diffInHours+1) + " hr";
                }
            }
        }

        return result;
    }
}
