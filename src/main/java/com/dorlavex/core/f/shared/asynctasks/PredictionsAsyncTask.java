/*
 * Fetches arrival predictions in the background through PredictionsHelper, choosing the query by
 * how many Long arguments execute receives: one is a stop id, two are a route row id then a stop
 * id. Exceptions are logged and stored in the result instead of being thrown. Any other argument
 * count returns an empty PredictionsResult with no error set.
 */
package com.dorlavex.core.f.shared.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.dorlavex.core.nextbus.webservice.PredictionsHelper;
import com.dorlavex.core.utils.L;

public class PredictionsAsyncTask extends AsyncTask<Long, Long, PredictionsResult> {
    protected Context context;

    public PredictionsAsyncTask(Context context) {
        this.context = context;
    }


    @Override
    protected PredictionsResult doInBackground(Long... params) {
        L.log();
        PredictionsResult predictionResult = new PredictionsResult();

        switch (params.length) {
            case 1:
                long stopId = params[0];
                try {

                    // On success the helper's result replaces the default; on failure the default
                    // object carries the exception.
                    predictionResult = PredictionsHelper.getPredictionsForStop(context, stopId);
                } catch (Exception e) {
                    L.printStackTrace(e);
                    predictionResult.setE(e);
                }
                break;

            case 2:
                long routeRowId = params[0];
                stopId = params[1];
                try {

                    predictionResult = PredictionsHelper.getPredictionsForRouteAndStop(context, routeRowId, stopId);
                } catch (Exception e) {
                    L.printStackTrace(e);
                    predictionResult.setE(e);
                }
                break;
        }


        return predictionResult;
    }
}
