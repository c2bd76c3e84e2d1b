/*
 * Opens help for the favorites feature and checks that HelpActivity's WebView loads the bundled
 * help page, with the agency as a query parameter and the feature name as the fragment.
 */
package com.dorlavex.core;

import android.content.Intent;
import android.webkit.WebView;

import com.dorlavex.core.f.shared.HelpActivity;
import com.dorlavex.core.utils.IntentHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class HelpTest extends AppTest {

    @Test
    public void helpScreenLoadsTheFeaturesHelpAddress() throws Exception {
        IntentHelper.startHelpActivity(RuntimeEnvironment.getApplication(), "favorites");
        // startHelpActivity only queues the intent on the shadowed application, so the test takes
        // that intent back and builds the activity from it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        WebView page = (WebView) help.findViewById(R.id.helpWebView);
        assertEquals("file:///android_res/raw/help.html?agency=brooklyn#favorites", shadowOf(page).getLastLoadedUrl());
    }
}
