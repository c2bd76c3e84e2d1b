/*
 * Starts the app's screens with explicit intents, passing row ids and an origin class name as
 * extras under fixed string keys. The receiving activities must read exactly the same keys. Most
 * launchers set FLAG_ACTIVITY_NEW_TASK so they also work from a non-activity Context.
 * openParentActivity handles Up navigation. It rebuilds a back stack when the platform asks for
 * one or when the current screen was started as a deeplink.
 */
package com.dorlavex.core.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;

import com.dorlavex.core.MainActivity;
import com.dorlavex.core.f.shared.HelpActivity;
import com.dorlavex.core.f.shared.RoutePathMapActivity;
import com.dorlavex.core.f.shared.VehiclesMapActivity;
import com.dorlavex.core.f.stops.StopDetailActivity;
import com.dorlavex.core.f.wizard.RouteDetailActivity;
import com.dorlavex.core.f.wizard.WizardActivity;

import java.util.Arrays;

public class IntentHelper {

    /**
     * The rated flag is set once the store has opened. NEW_TASK lets this run from a non-activity
     * context.
     */
    public static void startRateTheApp(Context context){
        L.log();
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(goToMarket);
            SharedPreferenceHelper.setHasRatedApp(context, true);
        } catch (ActivityNotFoundException e) {
            L.printStackTrace(e);
        }
    }

    public static void startStopDetailActivity(Context context, long stopRowId){
        Intent intent = new Intent(context, StopDetailActivity.class);
        intent.putExtra("stopRowId", stopRowId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Despite the name, this overload opens WizardActivity and passes only routeId. The overloads
     * below open RouteDetailActivity.
     */
    public static void startRouteDetailActivity(Context context, long routeRowId){
        Intent intent = new Intent(context, WizardActivity.class);
        intent.putExtra("routeId", routeRowId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * This overload sets no NEW_TASK flag, so the screen opens in the caller's task.
     */
    public static void startRouteDetailActivity(Context context, long routeRowId, long dirRowId, long stopRowId){
        Intent intent = new Intent(context, RouteDetailActivity.class);
        intent.putExtra("routeId", routeRowId);
        intent.putExtra("directionId", dirRowId);
        intent.putExtra("stopRowId", stopRowId);
        context.startActivity(intent);
    }

    /**
     * The two-argument startActivity with an options Bundle exists from API 16 on, which is why
     * the method is annotated for Jelly Bean. The bundle carries the caller's transition options.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void startRouteDetailActivity(Context context, long routeRowId, long dirRowId, long stopRowId, ActivityOptionsCompat activityOptions){
        Intent intent = new Intent(context, RouteDetailActivity.class);
        intent.putExtra("routeId", routeRowId);
        intent.putExtra("directionId", dirRowId);
        intent.putExtra("stopRowId", stopRowId);
        Bundle bundle = activityOptions.toBundle();
        context.startActivity(intent, bundle);
    }

    public static void startVehiclesMapActivity(Context context, String[] routeTagStringArray, long stopRowId, String fromClassName){
        Bundle bundle = new Bundle();
        // Route tags are trimmed before they are stored. fromClassName is also trimmed below, so
        // it must not be null.
        String[] routeTagStringArrayTrimmed = StringHelper.createTrimmedStringArray(routeTagStringArray);
        L.log(Arrays.toString(routeTagStringArrayTrimmed));
        // The receiving map activity must look up this exact phrase as its key, spaces included.
        bundle.putStringArray("routes tag string array for vehicle map activity", routeTagStringArrayTrimmed);
        bundle.putLong("stopRowId", stopRowId);
        bundle.putString("from_class", fromClassName.trim());

        Intent intent = new Intent(context,VehiclesMapActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public static void startRoutePathMapActivity(Context context, long routeRowId, String fromClassName){
        Intent intent = new Intent(context, RoutePathMapActivity.class);
        intent.putExtra("routeId", routeRowId);
        // Unlike the vehicles map launcher, fromClassName is passed here untrimmed.
        intent.putExtra("from_class", fromClassName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startHelpActivity(Context context, String helpFeatureFromSideMenuString){
        Intent intent = new Intent(context, HelpActivity.class);
        intent.putExtra("help feature based on the side menu",helpFeatureFromSideMenuString);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * No NEW_TASK flag is set, so this needs an Activity context to start.
     */
    public static void startMainActivity(Context context){
        Intent UITabIntent = new Intent(context, MainActivity.class);
        context.startActivity(UITabIntent);
    }

    public static void openParentActivity(final Activity sourceActivity, String sourceActivityFromClass) {
        L.log();
        // NavUtils gives null when the activity declares no parent in the manifest, and the
        // putExtra call on the next line would then throw.
        Intent upIntent = NavUtils.getParentActivityIntent(sourceActivity);
        upIntent.putExtra("from_class", sourceActivityFromClass);
        boolean shouldRecreateTask = NavUtils.shouldUpRecreateTask(sourceActivity, upIntent);
        // A deeplink launch forces a rebuilt back stack even when NavUtils says the task need not
        // be recreated, so Up lands on a real parent.
        boolean isDeeplink = sourceActivity.getIntent().getBooleanExtra("is this action a deeplink", false);
        if (shouldRecreateTask || isDeeplink) {
            // This activity is NOT part of this app's task, so create a new TaskStack(back stack).
            L.log("TaskStackBuilder creating..");
            TaskStackBuilder.create(sourceActivity)
                    // Add all of this activity's parents to the back stack
                    .addNextIntentWithParentStack(upIntent)
                            // Navigate up to the closest parent
                    .startActivities();
        } else {
            // This activity is part of the parent's task, so simply navigate up to the parent activity.
            L.log("Navigating upto");
            NavUtils.navigateUpTo(sourceActivity, upIntent);
        }
    }
}
