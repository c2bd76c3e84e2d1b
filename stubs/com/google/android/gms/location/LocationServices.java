// Stand-in for Google Play services' LocationServices.
// FusedLocationApi hands on to Android's LocationManager (the served package that does the work):
// the last known location over the enabled providers, and updates from the enabled providers relayed
// to the Play services LocationListener, up to the request's number of updates. GeofencingApi keeps
// the geofences added, by request id, and answers success (removal by PendingIntent drops those
// added with it); the device's part (firing them) is played through GeofencingEvent's extras.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    private LocationServices() {
    }

    public static final class FusedLocationApi {

        private static final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        private FusedLocationApi() {
        }

        private static LocationManager locationManager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        /** The newest last known fix over the enabled providers, or null when there is none. */
        public static Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = locationManager(client);
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return best;
        }

        public static void requestLocationUpdates(final GoogleApiClient client, final LocationRequest request,
                                                  final LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener relay = new android.location.LocationListener() {
                private int delivered;

                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                    if (++delivered == request.numUpdates) {
                        removeLocationUpdates(client, listener);
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            LocationManager manager = locationManager(client);
            for (String provider : manager.getProviders(true)) {
                // the passive provider only repeats the other providers' fixes
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    manager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement, relay);
                }
            }
            listeners.put(listener, relay);
        }

        public static void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener relay = listeners.remove(listener);
            if (relay != null) {
                locationManager(client).removeUpdates(relay);
            }
        }
    }

    public static final class GeofencingApi {

        private static final Map<String, Geofence> geofences = new LinkedHashMap<>();
        private static final Map<String, PendingIntent> pendingIntents = new HashMap<>();

        private GeofencingApi() {
        }

        /** Not in the real library: lets tests see the geofences kept, by request id. */
        public static Map<String, Geofence> getGeofences() {
            return geofences;
        }

        /** Keeps each geofence under its request id (a same id replaces the older one). */
        public static PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
                                                         PendingIntent pendingIntent) {
            for (Geofence geofence : request.getGeofences()) {
                geofences.put(geofence.getRequestId(), geofence);
                pendingIntents.put(geofence.getRequestId(), pendingIntent);
            }
            return new PendingResult<>(new Status(0));
        }

        public static PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
            for (String id : requestIds) {
                geofences.remove(id);
                pendingIntents.remove(id);
            }
            return new PendingResult<>(new Status(0));
        }

        /** Removes the geofences that were added with this PendingIntent. */
        public static PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
            geofences.keySet().removeIf(id -> pendingIntent.equals(pendingIntents.get(id)));
            pendingIntents.values().removeIf(pendingIntent::equals);
            return new PendingResult<>(new Status(0));
        }
    }
}
