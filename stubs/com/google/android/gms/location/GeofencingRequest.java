// Stand-in for Google Play services' GeofencingRequest: a plain list of the geofences to add.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GeofencingRequest {

    public static final class Builder {

        private final List<Geofence> geofences = new ArrayList<>();

        public Builder addGeofence(Geofence geofence) {
            geofences.add(geofence);
            return this;
        }

        /**
         * An empty request is built here, where Play services' build throws
         * IllegalArgumentException.
         */
        public GeofencingRequest build() {
            return new GeofencingRequest(new ArrayList<>(geofences));
        }
    }

    private final List<Geofence> geofences;

    private GeofencingRequest(List<Geofence> geofences) {
        this.geofences = Collections.unmodifiableList(geofences);
    }

    public List<Geofence> getGeofences() {
        return geofences;
    }
}
