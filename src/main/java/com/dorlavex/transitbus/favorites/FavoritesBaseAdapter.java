/*
 * Adapter that turns a cursor of saved favorites into list rows, inflating a route layout or a
 * stop layout according to each row's saved_item_type column. For each row, getView builds a new
 * holder, points the shared cursor at that position, and the holder reads title and tags before
 * starting a PredictionsAsyncTask. The task's callbacks first add a progress bar and later fill
 * the row with up to four formatted arrival times. The cursor is shared by getView, getItemType,
 * getItem and getItemId, and each of them moves it before reading.
 */
package com.dorlavex.transitbus.favorites;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorlavex.transitbus.C;
import com.dorlavex.transitbus.DrawerItem;
import com.dorlavex.transitbus.models.Prediction;
import com.dorlavex.transitbus.models.SavedItem;
import com.dorlavex.core.models.Stop;
import com.dorlavex.transitbus.routes.PredictionsAsyncTask;
import com.dorlavex.transitbus.utilities.Helper;
import com.dorlavex.transitcore.R;

import java.util.ArrayList;
import java.util.List;

public class FavoritesBaseAdapter extends BaseAdapter
{
	Context mContext;
	Cursor mCursor;
	List<Prediction> predictions = new ArrayList<Prediction>();
	DrawerItem drawerItem;
	/**
	 * Static so the static ViewHolderStop can inflate rows. It is assigned in the adapter
	 * constructor, so an adapter must exist before any stop callback runs.
	 */
	static LayoutInflater mInflater;
	/**
	 * Shows several route arrivals for one saved stop, with one inflated route/time row per
	 * prediction.
	 */
	private static class ViewHolderStop implements PredictionsAsyncTask.OnTaskCompleted
	{
		
		TextView txtViewStopTitle;
		LinearLayout llRouteTimeContainer;
		ProgressBar progressBar;
		Context context;
		public ViewHolderStop(Context context)
		{
			this.context = context;
		}
		/**
		 * Reads the cursor synchronously at its current position, before the task runs, so later
		 * cursor moves don't affect this row.
		 */
		void setValues(Cursor cursor)
		{
			int positionTitle = cursor.getColumnIndex("title");
			txtViewStopTitle.setText(cursor.getString(positionTitle));
			txtViewStopTitle.setTypeface(C.Font.getTypeface(context, "fonts/Roboto-Light.ttf"));
			
			int positionStopTag = cursor.getColumnIndex("stop_tag");
			String stopTag = cursor.getString(positionStopTag);
						
			Stop stopObject= Helper.getStopObjectForStopTag(stopTag, context);

			PredictionsAsyncTask asyncTask = new PredictionsAsyncTask(context, this);
			// Only the stop id is passed, so the task works per stop; the route holder passes
			// route id and stop id.
			asyncTask.execute((int) stopObject._id);
		}
		@Override
		public void onPredictionTaskPreExecute() 
		{
			// Added to the container here and removed by removeAllViews in the post-execute
			// callback.
			progressBar = new ProgressBar(context);
			progressBar.setFocusable(false);
			llRouteTimeContainer.addView(progressBar);
		}
		@Override
		public void onPredictionTaskPostExecute(List<Prediction> predictions) 
		{			
			 
			// Number of predictions returned
			int predictionSize = predictions.size();
			// Pad the list with empty predictions so that four rows can always be shown
			if (predictionSize < 4) {
				// The loop adds 4 - size + 1 entries, so there are always more than four; for
				// example, 2 results give 3 padded entries and 5 in total, and only indices 0 to 3
				// are read below.
				for(int i = 0; i < 4 - predictionSize + 1; i++)
				{
					predictions.add(new Prediction());
				}
			}
			llRouteTimeContainer.removeAllViews();
			for (int i = 0; i < 4; i++) {
				Prediction tempPrediction = predictions.get(i);							
				LinearLayout llRouteTime = (LinearLayout) mInflater.inflate(R.layout.favorites_fragment_list_view_row_stop_linear_layout_route_time, llRouteTimeContainer, false);
				TextView tv =  (TextView) llRouteTime.findViewById(R.id.favorites_fragment_list_row_text_view_result_title0);
				// An empty or null branch falls back to the route tag as the row label.
				if(tempPrediction.branch != null && tempPrediction.branch.length() > 0)
				{
					tv.setText(tempPrediction.branch);
				}
				else
				{
					tv.setText(tempPrediction.routeTag);
				}
				
				tv.setTypeface(C.Font.getTypeface(context, "fonts/Roboto-Light.ttf"));
					
				tv = (TextView) llRouteTime.findViewById(R.id.favorites_fragment_list_row_text_view_result_time0);
				tv.setText(FavoritesBaseAdapter.getFormattedMinuteString(tempPrediction));
				tv.setTypeface(C.Font.getTypeface(context, "fonts/Roboto-Light.ttf"));
				llRouteTimeContainer.addView(llRouteTime);
			}	
		}
	}
	/**
	 * Maps the minutes string to display text: "" becomes "N/A", "0" becomes "due", and "7"
	 * becomes "7 min".
	 */
	private static String getFormattedMinuteString(Prediction p)
	{
		String formattedString = "";
		if (p.minutes.equals("")) { //there will be no time at all
			formattedString = "N/A";
		} else if (p.minutes.equals("0")) {
			formattedString = "due"; 
		} else { 
			formattedString = p.minutes + " min";
		}
		return formattedString;
	}
	
	/**
	 * Shows four arrival times for one saved route at one stop, written into fixed result
	 * TextViews in the row layout.
	 */
	private class ViewHolderRoute implements PredictionsAsyncTask.OnTaskCompleted
	{

		public TextView txtRouteTitle;
		LinearLayout resultContainer;
		Context context;
		private ProgressBar progressBar;
		public ViewHolderRoute(Context context)
		{
			this.context = context;
			// Replaced by a new bar in onPredictionTaskPreExecute, so only that later instance is
			// added and then hidden.
			progressBar = new ProgressBar(context);
			progressBar.setFocusable(false);
		}
		void setValues(Cursor cursor)
		{
			int positionTitle = cursor.getColumnIndex("title");
			txtRouteTitle.setText(cursor.getString(positionTitle));
			txtRouteTitle.setTypeface(C.Font.getTypeface(context, "fonts/Roboto-Light.ttf"));
			
			int positionRouteTag = cursor.getColumnIndex("route_tag");
			int positionStopTag = cursor.getColumnIndex("stop_tag");
			
			String routeTag = cursor.getString(positionRouteTag);
			String stopTag = cursor.getString(positionStopTag);
			
			
			int routeId = Helper.getRouteIdForRouteTag(routeTag, context);
			Stop stopObject= Helper.getStopObjectForStopTag(stopTag, context);
			PredictionsAsyncTask asyncTask = new PredictionsAsyncTask(context, this);
			
			// Order matters: the route id goes first and the stop id second, and the stop holder's
			// call passes only one argument.
			asyncTask.execute(routeId, (int) stopObject._id);
			
		}
		@Override
		public void onPredictionTaskPreExecute() {
			this.progressBar = new ProgressBar(context);
			progressBar.setIndeterminate(false);
			resultContainer.addView(progressBar);
			
		}
		@Override
		public void onPredictionTaskPostExecute(List<Prediction> predictions) {
			int predictionSize = predictions.size();
			// Pads as the stop holder does, so reading indices 0 to 3 always stays in range.
			if (predictionSize < 4) {
				for(int i = 0; i < 4 - predictionSize + 1; i++)
				{
					predictions.add(new Prediction());
				}
			}
			TextView[] resultTextViews = new TextView[]{	
					(TextView) resultContainer.findViewById(R.id.favorites_routes_result0),
					(TextView) resultContainer.findViewById(R.id.favorites_routes_result1),
					(TextView) resultContainer.findViewById(R.id.favorites_routes_result2),
					(TextView) resultContainer.findViewById(R.id.favorites_routes_result3)
			};
			// Hidden with GONE rather than removed, so the result TextViews keep their places in
			// the container.
			progressBar.setVisibility(View.GONE);
			for (int j = 0; j < resultTextViews.length; j++) {
				resultTextViews[j].setText(FavoritesBaseAdapter.getFormattedMinuteString(predictions.get(j)));
				resultTextViews[j].setTypeface(C.Font.getTypeface(context, "fonts/Roboto-Light.ttf"));
			}	
		}
	}
	public FavoritesBaseAdapter(Context mContext, Cursor mCursor) {	
		this.mContext = mContext;
		this.mCursor = mCursor;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	/**
	 * Replaces only the reference; there is no notifyDataSetChanged call here, so refreshing the
	 * list is left to the caller.
	 */
	public void swapCursor(Cursor mCursor)
	{
		this.mCursor = mCursor;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused, so every call inflates a fresh row and starts a new
		// prediction task for it.
		View row = null;
		// Any type other than "route", including "unknown" from a null cursor, gets the stop
		// layout.
		String type = getItemType(position);

		if ("route".equals(type)) {
			row = mInflater.inflate(R.layout.favorites_fragment_list_view_row_route, parent, false);
			row.setTag("route");

		} else {
			row = mInflater.inflate(R.layout.favorites_fragment_list_view_row_stop, parent, false);
			row.setTag("stop");
		}
		
		if(row.getTag().equals("route"))
		{
			ViewHolderRoute viewholder = new ViewHolderRoute(mContext);

			viewholder.txtRouteTitle = (TextView) row.findViewById(R.id.favorites_fragment_list_row_text_view_routetitle);
			viewholder.resultContainer = (LinearLayout) row.findViewById(R.id.favorites_fragment_result_container);

			// getItemType already moved the cursor, but it is repositioned here so setValues reads
			// the row for this position.
			mCursor.moveToPosition(position);
			viewholder.setValues(mCursor);
		}
		else
		{
			ViewHolderStop viewholder = new ViewHolderStop(mContext);
			viewholder.txtViewStopTitle = (TextView) row.findViewById(R.id.favorites_fragment_list_row_text_view_stop_title);
			viewholder.llRouteTimeContainer = (LinearLayout) row.findViewById(R.id.linear_layout_route_time_container);
			mCursor.moveToPosition(position);
			viewholder.setValues(mCursor);
		}
		
		return row;
	}
	
	
	@Override
	public int getCount() {
		// A null cursor counts as an empty list.
		return (mCursor != null) ? mCursor.getCount() : 0;
	}
	
	public String getItemType(int position)
	{
		// Stays "unknown" only when no cursor is set.
		String type = "unknown";
		if (mCursor != null)
		{
			mCursor.moveToPosition(position);
			int typePosition = mCursor.getColumnIndex("saved_item_type");
			type = mCursor.getString(typePosition);
		}
		return type;
	}


	@Override
	public SavedItem getItem(int position) 
	{
		// With a null cursor, an empty SavedItem is returned instead of null.
		SavedItem savedItem = new SavedItem();

		if (mCursor != null)
		{
			mCursor.moveToPosition(position);
			
			int idPosition = mCursor.getColumnIndex("_id");
			int routeTagPosition = mCursor.getColumnIndex("route_tag");
			int stopTagPosition = mCursor.getColumnIndex("stop_tag");
			int directionTagPosition = mCursor.getColumnIndex("direction_tag");
			int customTitlePosition = mCursor.getColumnIndex("title");
			int itemTypePosition = mCursor.getColumnIndex("saved_item_type");
			
			savedItem._id = mCursor.getInt(idPosition);
			savedItem.routeTag = mCursor.getString(routeTagPosition);
			savedItem.stopTag = mCursor.getString(stopTagPosition);
			savedItem.directionTag = mCursor.getString(directionTagPosition);
			savedItem.customTitle = mCursor.getString(customTitlePosition);
			savedItem.itemType = mCursor.getString(itemTypePosition);
		}
		
		return savedItem;
	}


	@Override
	public long getItemId(int position) {
		mCursor.moveToPosition(position);
		// Column 0 is taken as the id, so the query's first column must be the row id.
		return mCursor.getInt(0);
	}


}
