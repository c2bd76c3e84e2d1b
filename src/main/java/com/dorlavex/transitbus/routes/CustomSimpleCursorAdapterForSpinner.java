package com.dorlavex.transitbus.routes;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;

/**
 * The direction spinner's adapter. The closed spinner and its drop-down rows are bound alike, from
 * the same columns to the same view ids, through the ViewBinder set on it.
 */
public class CustomSimpleCursorAdapterForSpinner extends SimpleCursorAdapter {

	public CustomSimpleCursorAdapterForSpinner(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	}
}
