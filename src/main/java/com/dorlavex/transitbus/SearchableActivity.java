/*
 * Activity shell that only delegates creation to ListActivity and adds no search handling of its
 * own.
 */
package com.dorlavex.transitbus;

import android.app.ListActivity;
import android.os.Bundle;

public class SearchableActivity extends ListActivity 
{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
