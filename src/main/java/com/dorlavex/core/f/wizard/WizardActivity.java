/*
 * Runs a two-step route wizard inside one container. It opens on a directions fragment for the
 * route id in the launching intent, swaps in a stops fragment when one or more directions are
 * picked, and starts the route detail screen when a stop is picked. Each pick also logs a Firebase
 * Analytics event. The stops step is added to the back stack, so Back returns to the directions
 * list. doSetContentView inflates the layout and finds the toolbar that setActionBarTitle later
 * installs as the action bar.
 */
package com.dorlavex.core.f.wizard;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorlavex.core.ActionBarCallback;
import com.dorlavex.core.BaseActivity;
import com.dorlavex.core.BundleBuilder;
import com.dorlavex.core.R;
import com.dorlavex.core.utils.IntentHelper;
import com.dorlavex.core.utils.L;

import java.util.Arrays;

public class WizardActivity extends BaseActivity implements ActionBarCallback,
                                                            WizardDirectionsFragment.DirectionsFragmentListener,
                                                            WizardStopsFragment.StopsFragmentListener {
    private Toolbar toolbar;
    //*********************************************BaseActivity methods
    @Override
    protected void onCreate(Bundle bundle) {
        L.log();
        super.onCreate(bundle);
        // When the extra is absent, -1 is passed on unchanged to the fragment.
        long routeId = getIntent().getLongExtra("routeId", -1);
        WizardDirectionsFragment wizardDirectionsFragment = WizardDirectionsFragment.newInstance(routeId);
        //replace frame layout's content with directions fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The fragment is tagged with its simple class name so that it can be found again by tag.
        transaction.replace(R.id.flContainer, wizardDirectionsFragment, WizardDirectionsFragment.class.getSimpleName());
        transaction.commit();
    }

    @Override
    public void doSetContentView() {
        setContentView(R.layout.activity_wizard);
        ViewGroup llAdViewContainer = (ViewGroup) findViewById(R.id.llAdViewContainer);
        super.initAdView(llAdViewContainer);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
    }

    //****************************************DirectionsFragmentListener
    @Override
    public void onDirectionsSelected(long routeId, long[] selectedDirectionIds) {
        L.log();
        //replace frame layout's content with stops fragement
        WizardStopsFragment wizardStopsFragment = WizardStopsFragment.newInstance(routeId, selectedDirectionIds);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace with the same container means only one wizard step is shown at a time.
        transaction.replace(R.id.flContainer, wizardStopsFragment, WizardStopsFragment.class.getSimpleName());
        //back button should take to directions wizard
        transaction.addToBackStack(null);
        transaction.commit();

        // Several ids are logged as one string; for example {3, 7} becomes "[3, 7]".
        Bundle bundle = new BundleBuilder()
                .putString("id", Arrays.toString(selectedDirectionIds))
                .create();
        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("wiz_directions_click_direction", bundle);
    }

    @Override
    public void onDirectionSelected(long routeId, long directionId) {
        L.log();
        //replace frame layout's content with stops fragement
        WizardStopsFragment wizardStopsFragment = WizardStopsFragment.newInstance(routeId, new long[] {directionId});
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.flContainer, wizardStopsFragment, WizardStopsFragment.class.getSimpleName());
        transaction.addToBackStack(null);
        transaction.commit();

        // The cast keeps only the low 32 bits of the id in the logged value.
        Bundle bundle = new BundleBuilder().putInt("id", (int) directionId).create();
        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("wiz_directions_click_direction", bundle);
    }

    //*****************************************StopsFragmentListener
    @Override
    public void onStopSelected(long routeId, long[] directionIds, long stopId, View view) {
        L.log();
        // The view is the tapped card. When it has no title child this is null, and the plain
        // start below is used.
        View shareToView = view.findViewById(R.id.textViewStopTitle);
        //if api >= 16 and our target view should be shared to  RouteDetailActivity, then use transition
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && shareToView != null) {
            String transitionName = getResources().getString(R.string.transition_stop_title);
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, shareToView, transitionName);
            //TODO send all the selected directions
            IntentHelper.startRouteDetailActivity(this, routeId, directionIds[0], stopId, options);
        } else {
            // Both branches read only element 0, so directionIds must hold at least one id.
            IntentHelper.startRouteDetailActivity(this, routeId, directionIds[0],  stopId);
        }

        // The stop id is also cast to int for logging, which keeps its low 32 bits.
        Bundle bundle = new BundleBuilder().putInt("id", (int) stopId).create();
        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("wiz_stops_click_stop", bundle);
    }

    @Override
    public void setActionBarTitle(String title) {
        // This uses the toolbar found in doSetContentView, so that method must have run first.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            // Together with the next call, this shows the Up arrow in the action bar.
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
