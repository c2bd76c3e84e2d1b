// Stand-in for Google Play services' older LocationClient: hands on to the stand-in GoogleApiClient
// and FusedLocationApi, so to Android's LocationManager; connect() reports onConnected on the main
// thread.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationClient {

    private final GoogleApiClient client;

    public LocationClient(Context context, final GooglePlayServicesClient.ConnectionCallbacks callbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        // failedListener is never used, so this stub reports no failed connection, unlike Play
        // services, which calls onConnectionFailed when connecting fails.
        client = new GoogleApiClient.Builder(context).addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        callbacks.onConnected(connectionHint);
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        callbacks.onDisconnected();
                    }
                }).build();
    }

    public void connect() {
        client.connect();
    }

    public void disconnect() {
        client.disconnect();
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public boolean isConnecting() {
        return client.isConnecting();
    }

    public Location getLastLocation() {
        return LocationServices.FusedLocationApi.getLastLocation(client);
    }

    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
        LocationServices.FusedLocationApi.requestLocationUpdates(client, request, listener);
    }

    public void removeLocationUpdates(LocationListener listener) {
        LocationServices.FusedLocationApi.removeLocationUpdates(client, listener);
    }
}
