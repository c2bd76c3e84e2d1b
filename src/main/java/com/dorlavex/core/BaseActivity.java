/*
 * Base screen that subclasses fill through doSetContentView, adding an ad banner, analytics and
 * share/email menu actions. initAdView asks the application for the purchase status and, in the
 * callback, hides the container for owned purchases or creates a single banner otherwise. The
 * banner, once created, follows the activity's resume, pause and destroy calls. Menu selections
 * route to the share and email helpers, each of which logs a FirebaseAnalytics event before
 * building an ACTION_SEND intent.
 */
package com.dorlavex.core;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorlavex.core.f.shared.OnShareMenuItemSelectedListener;
import com.dorlavex.core.openiab.OnCheckInventoryListener;
import com.dorlavex.core.openiab.PurchaseManager;
import com.dorlavex.core.utils.AdHelper;
import com.dorlavex.core.utils.L;

public abstract class BaseActivity extends AppCompatActivity implements OnShareMenuItemSelectedListener {

    private AdView adView;

    /**
     * Called right after super.onCreate, so a subclass's layout is in place before any of its
     * views are looked up.
     */
    protected abstract void doSetContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doSetContentView();
    }

    /**
     * A null container is only logged and nothing is loaded. Otherwise the status check is
     * asynchronous, and the banner decision happens in its callback.
     */
    protected void initAdView(final ViewGroup adcontainer) {
        L.log();
        if (adcontainer == null) {
            L.log("adcontainer was null");
        } else {

            // Obtain purchase status
            final MyApplication myApp = (MyApplication) getApplication();

            //load ads
            myApp.getPurchaseStatus(this, new OnCheckInventoryListener() {
                @Override
                public void isInInventory(PurchaseManager.PurchaseStatus status) {
                    // Stores the status on the application before acting on it, so other code
                    // reading it there sees the latest result.
                    myApp.setPurchaseStatus(status);

                    L.log("isInInventory" + status.name());

                    if (status == PurchaseManager.PurchaseStatus.OWNED) {
                        L.log(":initAdView: bought version");
                        adcontainer.setVisibility(View.GONE);
                    } else {
                        L.log(":initAdView: free version");
                        continueToShowAds(adcontainer);
                    }
                }
            });
        }
    }

    // creates the banner only once per activity
    private void continueToShowAds(ViewGroup adcontainer) {
        L.log();
        // The null check stops a second status callback from adding another banner to the same
        // container.
        if (adView == null) {
            // create ad
            adView = new AdView(this);
            // add ads to layout
            adcontainer.addView(adView);
            // show ads
            adcontainer.setVisibility(View.VISIBLE);
            // request ad to be loaded
            AdHelper.showAd(adView);
            // notify local receivers that ads are showing
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("showing ads"));

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            // Skipped until a banner exists, which happens only for a status other than OWNED.
            adView.resume();
        }
        MyApplication application = (MyApplication) getApplication();
        // Reports the concrete subclass name, so each screen is logged under its own class name.
        application.setScreenName(this.getClass().getSimpleName());
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            // The banner is paused before super.onPause and destroyed before super.onDestroy, so
            // it stops while the activity is still valid.
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        L.log();

        // Adds no items itself; returning true lets the menu show whatever a subclass inflates.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        L.log();
        L.log(item.getItemId());

        boolean handled = true;
        if (item.getItemId() == R.id.menu_item_share) {
            L.log("share");
            launchShareIntent(item);
        } else if (item.getItemId() == R.id.menu_item_email) {
            L.log("email");
            sendEmailIntent();
        } else if (item.getItemId() == R.id.home) {
            L.log("home pressed");
        } else {
            // Returning false for any other item lets the framework or a subclass handle it. The
            // home item is only logged but still counts as handled.
            handled = false;
        }
        return handled;
    }

    private void sendEmailIntent() {
        // The readable agency name goes both into the analytics event and into the mail subject.
        String agencyId = getString(R.string.settings_default_agency_value_readable);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle bundle = new BundleBuilder()
                .putString("agency", agencyId)
                .create();
        mFirebaseAnalytics.logEvent("email", bundle);

        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@mail.example"});
        // The message/rfc822 type narrows the chooser to apps that handle mail. If no app can take
        // the intent, the catch below shows a toast instead of crashing.
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_SUBJECT, "regarding " + agencyId + " app");
        try {
            startActivity(Intent.createChooser(i, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "could not find any email client",
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Shares a caller-supplied subject and URL, except when the installer package name contains
     * "samsung". In that case it falls back to launchShareIntent, so the generic store text is
     * shared and the share event is logged as well.
     */
    protected void launchShareDeeplinkIntent(MenuItem itemShare, String subject, String url) {
        L.log();

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle bundle = new BundleBuilder()
                .putString("url", url)
                .create();
        mFirebaseAnalytics.logEvent("share_deep_link", bundle);

        // check which store installed the app
        String installerPackageName = getPackageManager().getInstallerPackageName(getPackageName());
        if (installerPackageName != null && installerPackageName.contains("samsung")) {

            launchShareIntent(itemShare);

        } else {
            L.log(itemShare.getTitle().toString());

            ShareActionProvider shareActionProvider = new ShareActionProvider(this);
            // Uses the same history file as launchShareIntent, so both share paths rank targets
            // from one shared history.
            shareActionProvider.setShareHistoryFileName("custom_share_history.xml");

            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // The subject is placed on the first line and the URL on the second.
            String extraText = subject + "\n" + url;
            shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
            setShareIntent(shareActionProvider, shareIntent);
            // set the share action provider on the clicked menu item
            MenuItemCompat.setActionProvider(itemShare, shareActionProvider);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void launchShareIntent(MenuItem itemShare) {
        L.log();

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new BundleBuilder()
                .putString(FirebaseAnalytics.Param.CONTENT_TYPE, "share")
                .create();
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);

        ShareActionProvider shareActionProvider = new ShareActionProvider(this);
        shareActionProvider.setShareHistoryFileName("custom_share_history.xml");

        MenuItemCompat.setActionProvider(itemShare, shareActionProvider);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        String agencyName = getResources().getString(R.string.settings_default_agency_value_readable);
        String shareText = "Free android app for " + agencyName + ".";
        String shareMore = "Get real-time arrival times. ";
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareText);


        // check which store installed the app
        String installerPackageName = getPackageManager().getInstallerPackageName(getPackageName());
        String extraText;
        // The store link follows the installer. A "samsung" installer gets a store deep link, and
        // any other installer, including a null one, gets the web store page. Both are built from
        // getPackageName().
        if (installerPackageName != null && installerPackageName.contains("samsung")) {
            String uriString = "samsungapps://ProductDetail/" + getPackageName();
            extraText = shareText + shareMore + " " + uriString;
        } else {
            String uriString = "http://play.google.com/store/apps/details?id=" + getPackageName();
            extraText = shareText + shareMore + " " + uriString;
        }
        shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
        setShareIntent(shareActionProvider, shareIntent);
    }

    private void setShareIntent(ShareActionProvider shareActionProvider, Intent intent) {
        // Passes the intent to the provider only when a provider is given.
        if (shareActionProvider != null) {
            shareActionProvider.setShareIntent(intent);
        }
    }
}
