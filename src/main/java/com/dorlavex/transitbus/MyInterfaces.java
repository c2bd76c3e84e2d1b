/*
 * Groups callback interfaces for search and share menu clicks and for the buildAlertMessageIfNoGps
 * call.
 */
package com.dorlavex.transitbus;

import android.view.MenuItem;

public class MyInterfaces {

	public interface OnSearchMenuItemSelectedListener {
		void searchMenuItemClicked(MenuItem item);
	}

	public interface OnShareMenuItemSelectedListener {
		void shareMenuItemClicked(MenuItem itemShare);
	}

	public interface OnHotstopActive {
        void buildAlertMessageIfNoGps();
    }

}
