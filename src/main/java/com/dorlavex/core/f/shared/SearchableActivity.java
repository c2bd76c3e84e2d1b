/*
 * A list activity whose creation only defers to the framework's list screen.
 */
package com.dorlavex.core.f.shared;

import android.app.ListActivity;
import android.os.Bundle;

public class SearchableActivity extends ListActivity {

  public final String TAG = SearchableActivity.class.getName();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

}
