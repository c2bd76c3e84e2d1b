/*
 * Callback that receives the chosen menu item to launch a share intent.
 */
package com.dorlavex.core.f.shared;

import android.view.MenuItem;

public interface OnShareMenuItemSelectedListener {
  void launchShareIntent(MenuItem item);
}
