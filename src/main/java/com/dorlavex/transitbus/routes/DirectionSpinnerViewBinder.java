/*
 * Binds direction spinner rows. For the image view it reads the "name" column, falling back to
 * "title" when that is empty, and picks a compass icon and content description by matching words.
 * The text view gets the bound column's text in a light font. The method always returns true, so
 * the adapter never binds any view itself.
 */
package com.dorlavex.transitbus.routes;

import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlavex.transitbus.C;
import com.dorlavex.core.utils.L;
import com.dorlavex.transitcore.R;

/**
 * This class maps 2 columns of a cursor to a layout containing an image and a textview. 
 * The image is decided based on the text in the columns.
 */

public class DirectionSpinnerViewBinder implements SimpleCursorAdapter.ViewBinder {

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		L.log();
		
		int id = view.getId();
		
		// This branch ignores columnIndex and reads the name and title columns by name.
		if (id == R.id.spinner_item1) {
			ImageView v = (ImageView) view;
			String direction = cursor.getString(cursor.getColumnIndex("name"));
			// Null and empty names both fall back to title.
			if(direction == null || direction.isEmpty())
				direction = cursor.getString(cursor.getColumnIndex("title"));

			ImageProperties imgProperties = getImagePropertiesForDirection(direction);
			// With no matching word, the image and description are left unchanged.
			if(imgProperties != null) {
				v.setImageResource(imgProperties.resourceId);
				v.setContentDescription(imgProperties.contentDescription);
			}
		}
		else if(id == R.id.spinner_item2) {
			TextView v = (TextView) view;
			v.setText(cursor.getString(columnIndex));
			v.setTypeface(C.Font.getTypeface(view.getContext(), "fonts/Roboto-Light.ttf"));
		}
		
		// Views with other ids get nothing set but still count as handled.
		return true;
	}

	private ImageProperties getImagePropertiesForDirection(String direction) {

		// The checks are case-insensitive and need a word boundary before the keyword. The first
		// match wins: "Southwest" gives south, "Eastbound" gives east. "Ouest" does not hit the
		// "est" check, because no boundary comes before its e.
		if (direction.matches("(?i).*?\\b(north|nord).*")) {
			return new ImageProperties(R.drawable.ic_north, "NorthBound");
		}
		else if (direction.matches("(?i).*?\\b(south|sud).*")) {
			return new ImageProperties(R.drawable.ic_south, "SouthBound");
		}
		else if (direction.matches("(?i).*?\\b(east|est).*")) {
			return new ImageProperties(R.drawable.ic_east, "EastBound");
		}
		else if (direction.matches("(?i).*?\\b(west|ouest).*")) {
			return new ImageProperties(R.drawable.ic_west, "WestBound");
		}
		else
		{
			return null;
		}
	}

	/**
	 * Pairs a drawable resource with its accessibility description.
	 */
	class ImageProperties {
		public int resourceId = 0;
		public String contentDescription = "";

		public ImageProperties(int resourceId, String contentDescription) {
			this.resourceId = resourceId;
			this.contentDescription = contentDescription;
		}
	}

}
