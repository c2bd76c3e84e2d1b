/*
 * A pass-through activity that reads the incoming intent's data URI and pulls the agency, route,
 * direction and stop tags out of its path segments. It logs an analytics event, resolves the tags
 * to model objects through Helper, starts the route or stop detail screen, and then finishes at
 * once. A link with route, direction and stop opens route detail, and a link with a stop but no
 * route opens stop detail. Any other combination starts nothing.
 */
package com.dorlavex.core.deeplink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorlavex.core.BundleBuilder;
import com.dorlavex.core.R;
import com.dorlavex.core.f.stops.StopDetailActivity;
import com.dorlavex.core.f.wizard.RouteDetailActivity;
import com.dorlavex.core.models.Direction;
import com.dorlavex.core.models.Route;
import com.dorlavex.core.models.Stop;
import com.dorlavex.core.utils.Helper;
import com.dorlavex.core.utils.L;

import java.util.HashMap;
import java.util.List;

public class DeeplinkActivity extends AppCompatActivity {

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.log();
        setContentView(R.layout.activity_deeplink);
        // The application context is used for the lookups and launches; it is not an Activity
        // context, so the launch helpers set FLAG_ACTIVITY_NEW_TASK.
        mContext = getApplicationContext();
        checkIfDeeplink(getIntent());
        // Finishing right after dispatch keeps this screen out of the back stack, whether or not a
        // target screen was started.
        finish();
    }

    private void checkIfDeeplink(Intent intent) {
        L.log();
        Uri uri = intent.getData();
        // An intent without data, such as a plain launch, does nothing before the finish.
        if (uri != null) {
            String host = uri.getHost();
            String path = uri.getPath();
            String last = uri.getLastPathSegment();
            //path form: '/deeplink/a/mbta/s/2274':
            HashMap<String, String> paramMap = retrieveParamMap(uri);
            // Markers missing from the path give null here, which TextUtils.isEmpty treats the
            // same as an empty tag.
            String routeTag = paramMap.get("r");
            String stopTag = paramMap.get("s");
            String dirTag = paramMap.get("d");
            String agencyTag = paramMap.get("a");
            L.log("host=" + host + " path=" + path + " last=" + last
                    + " agencyTag=" + agencyTag + " routeTag=" + routeTag + " stopTag=" + stopTag);

            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
            // Logged for every link that has data, before any lookup, with null tags passed into
            // the bundle as they are.
            firebaseAnalytics.logEvent("deeplink_enter", new BundleBuilder()
                    .putString("agency", agencyTag)
                    .putString("route_tag", routeTag)
                    .putString("stop_tag", stopTag)
                    .create());

            // Only a link with a stop tag has a stop to look up.
            Stop stop = TextUtils.isEmpty(stopTag) ? null : Helper.getInstance().getStopObjectForStopTag(stopTag, mContext);
            // The agency tag plays no part in the lookups. Example:
            // /deeplink/a/mbta/r/1/d/in/s/2274 takes this branch, while /deeplink/a/mbta/s/2274
            // takes the stop branch. A "0" placeholder counts as a non-empty tag.
            if (!TextUtils.isEmpty(routeTag) && !TextUtils.isEmpty(stopTag) && !TextUtils.isEmpty(dirTag)) {
                Route route = Helper.getInstance().getRouteObjectForTag(mContext, routeTag);
                Direction dir = Helper.getInstance().getDirectionObjectForTag(mContext, dirTag);
                startRouteDetailActivity(mContext, route._id, dir._id, stop._id);
            } else if (TextUtils.isEmpty(routeTag) && !TextUtils.isEmpty(stopTag)) {
                startStopDetailActivity(mContext, stop._id);
            }
        }
    }

    /**
     * Passes the stop row id and a deeplink marker extra; the new-task flag is needed because the
     * context passed in is not an Activity.
     */
    private static void startStopDetailActivity(Context context, long stopRowId) {
        Intent stopIntent = new Intent(context, StopDetailActivity.class);
        stopIntent.putExtra("stopRowId", stopRowId);
        stopIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        stopIntent.putExtra("is this action a deeplink", true);
        context.startActivity(stopIntent);
    }

    /**
     * Route and direction ids come from the resolved objects' _id fields, and the stop row id
     * travels alongside them.
     */
    private static void startRouteDetailActivity(Context context, long routeId, long dirId, long stopRowId) {
        Intent intent = new Intent(context, RouteDetailActivity.class);
        intent.putExtra("routeId", routeId);
        intent.putExtra("directionId", dirId);
        intent.putExtra("is this action a deeplink", true);
        intent.putExtra("stopRowId", stopRowId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Maps each marker to the segment after its first occurrence. Example:
     * "/deeplink/a/mbta/s/2274" gives a=mbta, s=2274. A marker that is the last segment has no
     * value and is left out.
     */
    private HashMap<String, String> retrieveParamMap(Uri uri) throws IndexOutOfBoundsException {
        L.log();
        HashMap<String, String> paramMap = new HashMap<>();
        List<String> pathSegments = uri.getPathSegments();
        // indexOf finds the first segment equal to a marker anywhere in the path, even in a value
        // position. For segments [deeplink, a, s, s, 5], "a" maps to "s" and "s" maps to "s". The
        // bound check before each get keeps a trailing marker from reading past the end.
        int indexOfR = pathSegments.indexOf("r");
        int indexOfS = pathSegments.indexOf("s");
        int indexOfD = pathSegments.indexOf("d");
        int indexOfA = pathSegments.indexOf("a");
        try {
            if (indexOfR != -1 && indexOfR + 1 < pathSegments.size()) {
                paramMap.put("r", pathSegments.get(indexOfR + 1));
            }
            if (indexOfA != -1 && indexOfA + 1 < pathSegments.size()) {
                paramMap.put("a", pathSegments.get(indexOfA + 1));
            }
            if (indexOfS != -1 && indexOfS + 1 < pathSegments.size()) {
                paramMap.put("s", pathSegments.get(indexOfS + 1));
            }
            if (indexOfD != -1 && indexOfD + 1 < pathSegments.size()) {
                paramMap.put("d", pathSegments.get(indexOfD + 1));
            }
        } catch (IndexOutOfBoundsException e) {
            throw e;
        }
        return paramMap;
    }
}
