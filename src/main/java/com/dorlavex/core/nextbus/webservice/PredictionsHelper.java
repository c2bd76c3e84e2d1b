/*
 * Turns NextBus prediction queries into PredictionsResult objects, resolving route and stop rows
 * through Helper and reading the agency from a string resource. Each query method calls one
 * NBRestClient predictions variant and maps the outcome the same way. A server error becomes an
 * exception carrying its retry flag, an empty list becomes a "No results" exception, and only a
 * non-empty list marks the result error-free. Exceptions thrown inside each try are stored in the
 * result instead of being rethrown. getPredictionsForStop(Context, long) picks between a stopId
 * query and a multi-stop query by route tags.
 */
package com.dorlavex.core.nextbus.webservice;

import android.content.Context;

import com.dorlavex.core.R;
import com.dorlavex.core.f.shared.asynctasks.PredictionsResult;
import com.dorlavex.core.f.shared.asynctasks.PredictionsWrapper;
import com.dorlavex.core.models.Route;
import com.dorlavex.core.models.Stop;
import com.dorlavex.core.nextbus.data.CommandPrediction;
import com.dorlavex.core.nextbus.data.PredictionsResponse;
import com.dorlavex.core.utils.Helper;
import com.dorlavex.core.utils.L;
import com.dorlavex.core.utils.StringHelper;

import java.util.ArrayList;
import java.util.List;

public class PredictionsHelper {

	public static PredictionsResult getPredictionsForRouteAndStop(final Context context, final long routeRowId, final long stopRowId) {
		L.log("routeRowId:"+routeRowId+", stopRowId:"+stopRowId);
		final PredictionsResult result = new PredictionsResult();    	

		final Route route = Helper.getInstance().getRouteObject(context, routeRowId);
		final Stop stop = Helper.getInstance().getStopObjectForRowId(stopRowId, context);

		try{
			// The agency comes from a fixed string resource rather than from the route, so every
			// query in this class targets the same agency.
			final String agencyTag =
					context.getResources().getString(R.string.settings_default_agency_value);
		
			// Uses the route-tag/stop-tag overload with short titles on. A null route or stop
			// would throw here, inside the try, and be reported through the result.
			final CommandPrediction cp = NBRestClient.getCommandPrediction(agencyTag,true, route.tag, stop.tag);		
			if(cp.getError() != null){
				final com.dorlavex.core.nextbus.data.Error error = cp.getError();
				// The server's retry flag is kept together with the exception so the caller can
				// tell whether querying again is worthwhile.
				result.setE(error.isShouldRetry(), new Exception(error.getText()));
				result.setErrorFree(false);				
			} else {
				final List<PredictionsResponse> predictions = cp.getPredictions();			
				final PredictionsWrapper predictionWrapper = new PredictionsWrapper(predictions);
				// The wrapper is stored even when the list is empty, so the caller gets a non-null
				// wrapper alongside the "No results" error.
				result.setPredictionsWrapperResults(predictionWrapper);
				if(predictions.size() == 0){					
					result.setErrorFree(false);
					result.setE(new Exception("No results"));
				} else {
					result.setErrorFree(true);
				}
			}
		} catch(final Exception e){
			result.setE(e);
			result.setErrorFree(false);
			L.printStackTrace(e);
		}
		return result;
	}

	public static PredictionsResult getPredictionsForStop(final Context context, final long stopRowId) {
		L.log();
		final Stop stop = Helper.getInstance().getStopObjectForRowId(stopRowId, context);
		PredictionsResult result = null;
		// A stopId that is null, empty or only whitespace counts as missing; any other value uses
		// the single stopId query.
		if(StringHelper.isNullOrEmptyTrimmed(stop.stopId)){
			// without a stopId, query every route serving this stop by its tag
			final List<Route> routesForThisStop = Helper.getInstance().getRoutesForStop(context, stop);
			L.log("stopId is null or empty, plan B");
			result = getPredictionsForRoutesAtAStop(context, routesForThisStop, stop.tag);
		} else {
			result = getPredictionsForStop(context,	stop.stopId);
		}
		return result;		
	}

	/**
	 * Requests predictions for each route at the given stop in one call,
	 * using route and stop tags piped together, e.g. 06|5164.
	 */
	private static PredictionsResult getPredictionsForRoutesAtAStop(final Context context, final List<Route> routesForTheStop, final String stopTag) {
		L.log();
		final PredictionsResult result = new PredictionsResult();    	
		try{		
			final String agencyTag = context.getResources().getString(R.string.settings_default_agency_value);
			
			// An empty route list produces a request with no stops parameter, and whatever comes
			// back goes through the same error and empty-list checks below.
			final List<String> pipedRouteStops = new  ArrayList<String>();			
			for(final Route r : routesForTheStop){
				pipedRouteStops.add(r.tag+"|"+stopTag);
			}			
			final CommandPrediction cp = NBRestClient.getCommandPredictionsForMultiStops(agencyTag, pipedRouteStops);			
			if(cp.getError() != null){
				final com.dorlavex.core.nextbus.data.Error error = cp.getError();
				result.setE(error.isShouldRetry(), new Exception(error.getText()));
				result.setErrorFree(false);				
			} else {
				final List<PredictionsResponse> predictions = cp.getPredictions();			
				final PredictionsWrapper predictionWrapper = new PredictionsWrapper(predictions);
				result.setPredictionsWrapperResults(predictionWrapper);
				if(predictions.size() == 0){					
					result.setErrorFree(false);
					result.setE(new Exception("No results"));
				} else {
					result.setErrorFree(true);
				}
			}
		} catch(final Exception e){
			result.setE(e);
			result.setErrorFree(false);
			L.printStackTrace(e);
		}
		return result;
	}

	public static PredictionsResult getPredictionsForStop(final Context context, final String stopId) {
		final PredictionsResult result = new PredictionsResult();    	
		try{
			final String agencyTag =
					context.getResources().getString(R.string.settings_default_agency_value);
		
			// Uses the stopId-only overload, so the response is not limited to a single route.
			final CommandPrediction cp = NBRestClient.getCommandPrediction(agencyTag, stopId, true);
			
			if(cp.getError() != null){
				final com.dorlavex.core.nextbus.data.Error error = cp.getError();
				result.setE(error.isShouldRetry(), new Exception(error.getText()));
				result.setErrorFree(false);				
			} else {
				final List<PredictionsResponse> predictions = cp.getPredictions();			
				final PredictionsWrapper predictionWrapper = new PredictionsWrapper(predictions);
				result.setPredictionsWrapperResults(predictionWrapper);
				if(predictions.size() == 0){					
					result.setErrorFree(false);
					result.setE(new Exception("No results"));
				} else {
					result.setErrorFree(true);
				}
			}
		} catch(final Exception e){
			// Any exception from the fetch or parse, including a runtime one, is stored and logged
			// rather than rethrown.
			result.setE(e);
			result.setErrorFree(false);
			L.printStackTrace(e);
		}
		return result;
	}


}
