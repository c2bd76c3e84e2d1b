/*
 * Supplies a custom info window for map markers, built from a layout with the marker's snippet as
 * the message and its title as the heading. The two text views and the button are set to the
 * Roboto Light font. Because getInfoWindow always returns a view, the map uses it for the whole
 * window and never asks getInfoContents.
 */
package com.dorlavex.transitbus.shared;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.dorlavex.transitbus.C;
import com.dorlavex.transitcore.R;

public class CustomInfoWindow implements GoogleMap.InfoWindowAdapter {

	private Context context;

	public CustomInfoWindow(Context context) {
	   this.context = context;
	}	
	
	@Override
	public View getInfoContents(Marker marker) { return null; }

	@Override
	public View getInfoWindow(final Marker marker) {	
		
  		LayoutInflater inflater = LayoutInflater.from(context);
	    // The map draws the returned view as a static image, so the button is shown but gets no
	    // clicks of its own.
	    View infoWindowView = inflater.inflate(R.layout.near_me_infowindow_layout, null, false);
	    
		TextView tvRoutes = (TextView)infoWindowView.findViewById(R.id.infowindow_message);
		tvRoutes.setText(marker.getSnippet());  
		tvRoutes.setTypeface(C.Font.getTypeface(context, "fonts/Roboto-Light.ttf"));
		
		TextView tvStopTitle = (TextView)infoWindowView.findViewById(R.id.infowindow_title);
		tvStopTitle.setText(marker.getTitle());  
		tvStopTitle.setTypeface(C.Font.getTypeface(context, "fonts/Roboto-Light.ttf"));
		
		Button btn = (Button)infoWindowView.findViewById(R.id.infowindow_btn_show_arrival_time);
		btn.setTypeface(C.Font.getTypeface(context, "fonts/Roboto-Light.ttf"));
	   
	    return infoWindowView;
  }
}
