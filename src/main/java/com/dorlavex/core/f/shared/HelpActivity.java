/*
 * Shows the help web page for the feature picked in the side menu. onCreate reads that feature
 * from the launching intent and loads the help address into a zoomable WebView, with the agency as
 * a query parameter and the feature as the page fragment. doSetContentView sets the layout and a
 * toolbar whose up button shows a close icon. The views found in onCreate exist only once
 * activity_help is the content view.
 */
package com.dorlavex.core.f.shared;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.dorlavex.core.BaseActivity;
import com.dorlavex.core.R;
import com.dorlavex.core.utils.L;

public class HelpActivity extends BaseActivity implements TagListener {
  private final String TAG = HelpActivity.class.getName();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    L.log();
    LinearLayout adViewContainer = (LinearLayout) findViewById(R.id.llAdViewContainer);
    super.initAdView(adViewContainer);
    // A launch without this extra yields null, which string concatenation later turns into the
    // fragment text "null".
    String helpFeature = getIntent().getStringExtra("help feature based on the side menu");
    WebView webView = (WebView) findViewById(R.id.helpWebView);
    webView.getSettings().setSupportZoom(true);
    webView.setWebViewClient(new WebViewClient() {
      // Each followed link is only logged; returning the superclass result leaves the load to the
      // WebView.
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        L.log(url);
        return super.shouldOverrideUrlLoading(view, url);
      }
    });
    webView.getSettings().setBuiltInZoomControls(true);
    String helpUrl = getString(R.string.help_weburl);
    String agency = getString(
        com.dorlavex.core.R.string.settings_default_agency_value);
    // With help address h, agency a and feature f the loaded address is h?agency=a#f, so the page
    // can jump to the section named f.
    String url = helpUrl + "?agency=" + agency + "#" + helpFeature;
    webView.loadUrl(url);
  }

  @Override
  public void doSetContentView() {
    L.log();
    setContentView(R.layout.activity_help);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar supportActionBar = getSupportActionBar();
    if (supportActionBar != null) {
      supportActionBar.setHomeButtonEnabled(true);
      supportActionBar.setDisplayHomeAsUpEnabled(true);
      supportActionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
      supportActionBar.setTitle(getString(R.string.help));
    }
  }

  @Override
  public String onGetTag() {
    return TAG;
  }
}
