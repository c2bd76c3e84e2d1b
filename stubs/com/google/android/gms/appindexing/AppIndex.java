// Stand-in for Google App Indexing's AppIndex: with no index service here, start and end are
// accepted (logged) and answer success through a PendingResult.
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class AppIndex {

    public static final Api API = new Api("AppIndex.API");

    private AppIndex() {
    }

    public static final class AppIndexApi {

        private static final String TAG = "AppIndex";

        private AppIndexApi() {
        }

        public static PendingResult<Status> start(GoogleApiClient client, Action action) {
            Log.d(TAG, "start " + action);
            return new PendingResult<>(new Status(0));
        }

        public static PendingResult<Status> end(GoogleApiClient client, Action action) {
            Log.d(TAG, "end " + action);
            return new PendingResult<>(new Status(0));
        }
    }
}
