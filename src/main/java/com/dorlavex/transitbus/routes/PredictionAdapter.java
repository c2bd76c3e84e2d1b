/*
 * Shows arrival predictions from an in-memory list. Each row is inflated from the given layout and
 * filled with the route, direction title and time. setPredictions replaces the list but ignores
 * null, so getCount and getItem always have a list to read.
 */
package com.dorlavex.transitbus.routes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorlavex.transitbus.C;
import com.dorlavex.transitbus.models.Prediction;
import com.dorlavex.core.utils.L;
import com.dorlavex.transitcore.R;

import java.util.ArrayList;
import java.util.List;

public class PredictionAdapter extends BaseAdapter {
	/**
	 * Starts empty, so getCount returns 0 if null is passed in.
	 */
	List<Prediction> predictions = new ArrayList<Prediction>();
	int resource;
	Context context;
	
	public PredictionAdapter(Context context, int resource, List<Prediction> predictions) {
		L.log();
		
		this.resource = resource;
		this.context = context;
		setPredictions(predictions);
	}
	
	public void setPredictions(List<Prediction> predictions) {
		L.log();
		// Null keeps the previous list.
		if(predictions != null)
			this.predictions = predictions;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		
		// Recycled rows are reused, and only new rows are inflated, with no parent.
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(resource, null);
		}
		
		TextView textViewRoute = (TextView) v.findViewById(R.id.textViewRoute);
		TextView textViewSummary = (TextView) v.findViewById(R.id.textViewDescription);
		TextView textViewTime = (TextView) v.findViewById(R.id.textViewTime);
		
		Prediction p = getItem(position);
		
		// A non-empty branch is shown in place of the route tag.
		if(p.branch != null && p.branch.length() > 0)
			textViewRoute.setText(p.branch);
		else
			textViewRoute.setText(p.routeTag);
		textViewRoute.setTypeface(C.Font.getTypeface(context, "fonts/Roboto-Light.ttf"));
		textViewSummary.setText(p.directionTitle);
		textViewSummary.setTypeface(C.Font.getTypeface(context, "fonts/Roboto-Light.ttf"));
		// minutes is a string: "0" shows "due", and "5" shows "5min".
		if(p.minutes.equals("0"))
			textViewTime.setText("due");
		else
			textViewTime.setText(p.minutes + "min");
		textViewTime.setTypeface(C.Font.getTypeface(context, "fonts/Roboto-Light.ttf"));
		
		return v;
	}

	@Override
	public Prediction getItem(int position) {
		return predictions.get(position);
	}

	@Override
	public int getCount() {
		return predictions.size();
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}
}
