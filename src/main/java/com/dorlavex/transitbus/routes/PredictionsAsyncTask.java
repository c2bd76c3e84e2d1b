/*
 * Turns local route and stop row ids into their tags and fetches arrival predictions through
 * RestClient on a background thread. It returns them sorted. One argument (stopId) asks for every
 * route serving that stop; two arguments (routeId, stopId) ask for one route. Any other count
 * returns an empty list. Before and after the run, the callback is notified on the UI thread.
 * Network and parse errors are printed, and the task then returns an empty list.
 */
package com.dorlavex.transitbus.routes;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.dorlavex.transitbus.CLocal;
import com.dorlavex.transitbus.bgservice.RestClient;
import com.dorlavex.transitbus.models.Prediction;
import com.dorlavex.core.utils.L;
import com.dorlavex.transitcore.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParserException;

public class PredictionsAsyncTask extends AsyncTask<Integer, Integer, List<Prediction>> {
  
	/**
	 * Called from onPreExecute and onPostExecute, both of which run on the UI thread.
	 */
	private OnTaskCompleted callback;
	private Context context;
	
	public interface OnTaskCompleted {
		public void onPredictionTaskPreExecute();
		public void onPredictionTaskPostExecute(List<Prediction> predictions);
	}
	public PredictionsAsyncTask(Context ctx, OnTaskCompleted callback) {
		this.context = ctx;
		this.callback = callback;
	}
    @Override
    protected void onPreExecute() {
    	callback.onPredictionTaskPreExecute();
    }

    @Override
    protected void onPostExecute(List<Prediction> result) {
    	callback.onPredictionTaskPostExecute(result);
    }
    
	@Override
	protected List<Prediction> doInBackground(Integer... params) {
		L.log();
		List<Prediction> predictions = new ArrayList<Prediction>();
		
		// we either have 2 parameters (routeid, stopid) or 1 parameter with the stopid (we will do
		// a multipredictions call)
		switch(params.length) {
		case 2:
			int routeId = params[0];
			int stopId = params[1];
			predictions = getPredictionsForRouteAndStop(routeId, stopId);
			break;
		case 1:
			// Reuses the stopId declared in case 2, since the whole switch body is one scope.
			stopId = params[0];
			predictions = getPredictionsForMultiRoutesSingleStop(stopId);
			break;
		}
		
		return predictions;
	}
	
	private List<Prediction> getPredictionsForMultiRoutesSingleStop(int stopId) {
		L.log();

		List<Prediction> predictionsAllRoutes = new ArrayList<Prediction>();

		// we need the routetag and the stoptag for this, but routeId and stopid are stored in our db.
		// this is the uri for the routes to which the stop belongs.
		Uri routeUriForStop = CLocal.ContentUri.getRouteUriForStop(stopId, context);

		// get stopTag. the routeTag is retrieved in the loop.
		String stopTag = null;
		// If the stop id does not match exactly one row, stopTag stays null and every entry of
		// stopTags is null.
		Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(CLocal.ContentUri.getStopUri(context), 
				stopId), new String[] { "tag" }, null, null, null);
		if (c.getCount() == 1) {
			c.moveToFirst();
			stopTag = c.getString(0);
		}
		c.close();

		// parallel lists: each route tag is paired with the same stop tag
		Cursor cc = context.getContentResolver().query(routeUriForStop, new String[] { "tag" }, null, null, null);
		ArrayList<String> routeTags = new ArrayList<String>();
		ArrayList<String> stopTags = new ArrayList<String>();
		
		if (cc.getCount() > 0) {
			cc.moveToFirst();
			while(!cc.isAfterLast()) {
				String routeTag = cc.getString(0);
				routeTags.add(routeTag);
				stopTags.add(stopTag);
				cc.moveToNext();
			}
		}
		
		cc.close();

		try {
			// The agency comes from the default setting's string resource, not from a stored
			// preference.
			String agencyTag = context.getResources().getString(R.string.settings_default_agency_value);
			predictionsAllRoutes = RestClient.getMultiPredictionsMultiStop(routeTags, stopTags, agencyTag);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		// The list is sorted in Prediction's natural order, even when it is empty after an error.
		Collections.sort(predictionsAllRoutes);
		return predictionsAllRoutes;
	}
	

	private List<Prediction> getPredictionsForRouteAndStop(int routeId, int stopId) {
		L.log();
		
		// we need the routetag and the stoptag for this, but routeId and stopid are stored in our db.
		String routeTag = "";
		String stopTag = "";
		Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(CLocal.ContentUri.getRouteUri(context), 
				routeId), new String[] { "tag" }, null, null, null);
		if(c.getCount() == 1) {
			c.moveToFirst();
			routeTag = c.getString(0);
		}
		else
		{
			try {
				throw new Exception("Did not find routeTag for routeId " + routeId);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		c.close();
		
		Cursor cc = context.getContentResolver().query(ContentUris.withAppendedId(CLocal.ContentUri.getStopUri(context), 
				stopId), new String[] { "tag" }, null, null, null);
		if(cc.getCount() == 1) {
			cc.moveToFirst();
			stopTag = cc.getString(0);
		}
		else
		{
			try {
				throw new Exception("Did not find stoptag for stopid " + stopId);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		cc.close();
		
		List<Prediction> predictions = new ArrayList<Prediction>();
		
		try {
			String agencyTag = context.getResources().getString(R.string.settings_default_agency_value);
			// Sends a single-route request for the pair of tags.
			predictions = RestClient.getPredictions(routeTag, stopTag, agencyTag);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		Collections.sort(predictions);
		return predictions;
	}
}
