/*
 * Shows a bottom-anchored dialog for one stop with its title, its routes and up to two upcoming
 * arrivals. `newInstance` puts the stop row id into the arguments, and `onCreate` reads it back
 * with the activity context. `onCreateView` looks up the stop and fills the views. It then either
 * shows an offline message or starts an async prediction task, whose callbacks swap the progress
 * bar for the result text and log an analytics event. The button opens the stop's detail screen.
 */
package com.dorlavex.core.f.map;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatButton;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorlavex.core.BundleBuilder;
import com.dorlavex.core.R;
import com.dorlavex.core.f.shared.TagListener;
import com.dorlavex.core.f.shared.asynctasks.PredictionsAsyncTask;
import com.dorlavex.core.f.shared.asynctasks.PredictionsResult;
import com.dorlavex.core.models.Prediction;
import com.dorlavex.core.models.Route;
import com.dorlavex.core.models.Stop;
import com.dorlavex.core.utils.ConnectivityHelper;
import com.dorlavex.core.utils.Helper;
import com.dorlavex.core.utils.IntentHelper;
import com.dorlavex.core.utils.L;

import java.util.List;

public class NearmeMarkerDialogFragment extends DialogFragment implements TagListener {
    private TextView tvNextRides;
    private long selectedStopId;
    private ProgressBar progressBar;
    private Context mContext;
    public static String TAG = NearmeMarkerDialogFragment.class.getName();

    /**
     * The id goes into the arguments bundle under "stopRowId" so that `onCreate` can read it back,
     * including when the system recreates the fragment.
     */
    public static DialogFragment newInstance(long selectedStopId) {
        DialogFragment df = new NearmeMarkerDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("stopRowId", selectedStopId);
        df.setArguments(bundle);
        return df;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the route lookups and the analytics calls, which may come after a dismiss.
        mContext = getActivity();
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        // Falls back to -1 only if the argument is absent; `newInstance` always sets it.
        selectedStopId = getArguments().getLong("stopRowId", -1);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // bottom, centered horizontally
        dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.log();
        // The stop's `title` and `routesCsv` fill the header and route views below.
        Stop stop = Helper.getInstance().getStopObjectForRowId(selectedStopId, mContext);

        View view = inflater.inflate(R.layout.nearme_marker_dialogfragment_layout, container, false);
        TextView tvStopTitle = (TextView) view.findViewById(R.id.tvStopTitle);
        TextView tvRoutes = (TextView) view.findViewById(R.id.tvRoutes);
        tvNextRides = (TextView) view.findViewById(R.id.tvNextrides);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        progressBar.setIndeterminate(true);

        AppCompatButton btnMore = (AppCompatButton) view.findViewById(R.id.btnMore);

        tvStopTitle.setText(stop.title);

        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the current activity at click time, not the stored context.
                IntentHelper.startStopDetailActivity(getActivity(), selectedStopId);
            }
        });

        // Only under this package name are route tags turned into titles; every other package
        // shows the raw comma-separated tag string as stored.
        if (getActivity().getPackageName().equalsIgnoreCase("com.dorlavex.art")) {
            tvRoutes.setText(fetchRouteTitles(stop.routesCsv));
        } else {
            tvRoutes.setText(stop.routesCsv);
        }


        // When offline, no task is started, so the progress bar is hidden here instead of in
        // `onPostExecute`.
        if (!ConnectivityHelper.hasConnection(getContext())) {
            tvNextRides.setText(R.string.you_are_not_connected_to_the_internet);
            tvNextRides.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_report_problem_black_24dp, 0, 0, 0);
            progressBar.setVisibility(View.GONE);
        } else {
            loadPrediction(selectedStopId);
        }

        return view;
    }

    /**
     * Splits the tags on commas, trims each one, looks up its route and appends the title plus a
     * comma. For example, "1, 2" becomes "Title1,Title2" after the trailing comma is removed.
     */
    private String fetchRouteTitles(String csvRouteTags) {
        L.log(csvRouteTags);

        StringBuffer csvRouteTitles = new StringBuffer();
        for (String routeTag : csvRouteTags.split(",")) {
            routeTag = routeTag.trim();
            Route routeObject = Helper.getInstance().getRouteObjectForTag(mContext, routeTag);
            String title = routeObject.title;
            csvRouteTitles.append(title).append(",");
        }

        // Drops the comma appended after the last title, so the result has no trailing separator.
        csvRouteTitles.deleteCharAt(csvRouteTitles.length() - 1);

        L.log(csvRouteTitles.toString());

        return csvRouteTitles.toString();
    }

    /*
     * Find next predictions for a single stop
     */
    private void loadPrediction(long stopId) {
        // `onPreExecute` hides the text and shows the spinner; `onPostExecute` reverses that on
        // both the error and success branches.
        PredictionsAsyncTask task = new PredictionsAsyncTask(getActivity()) {
            @Override
            public void onPreExecute() {
                progressBar.setVisibility(View.VISIBLE);
                tvNextRides.setVisibility(View.GONE);
            }

            @Override
            public void onPostExecute(PredictionsResult result) {
                // On failure, the exception's message is shown as the text and also sent as the
                // "reason" of the failure event.
                if (!result.isErrorFree()) {
                    progressBar.setVisibility(View.GONE);
                    tvNextRides.setText(result.getE().getMessage());
                    tvNextRides.setVisibility(View.VISIBLE);
                    FirebaseAnalytics.getInstance(NearmeMarkerDialogFragment.this.mContext).logEvent("nearme_result_fail", new BundleBuilder().putString("reason", result.getE().getMessage()).create());
                } else {
                    StringBuffer predictionStringBuffer = new StringBuffer();
                    int count = 0;
                    // Caps the displayed arrivals at two; later predictions are skipped by the
                    // break.
                    final int MAX = 2;
                    List<Prediction> predictions = result.getPredictionsWrapper().predictions;

                    if (predictions.size() > 0) {
                        for (Prediction prediction : predictions) {
                            if (count >= MAX) {
                                break;
                            }
                            // Picks the shorter of route tag and route title, and a tie goes to
                            // the tag. For example, tag "5" with title "Fifth Ave" and minutes "3"
                            // appends "5 3min, ".
                            predictionStringBuffer.append(prediction.routeTag.length() <= prediction.routeTitle.length() ? prediction.routeTag : prediction.routeTitle).append(" ").append(getFormattedMinute(prediction.minutes)).append(", ");
                            count++;
                        }

                        // Removes only the last comma, so the trailing space stays. For example,
                        // "5 3min, 7 due, " becomes "5 3min, 7 due ".
                        int last = predictionStringBuffer.lastIndexOf(",");
                        if (last != -1)
                            predictionStringBuffer.deleteCharAt(last);
                    } else {
                        // An empty list from a successful call still counts as success for
                        // analytics.
                        predictionStringBuffer.append("Not available");
                    }

                    tvNextRides.setText(predictionStringBuffer.toString());
                    tvNextRides.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);

                    FirebaseAnalytics.getInstance(NearmeMarkerDialogFragment.this.mContext).logEvent("nearme_result_success", null);
                }
            }
        };

        task.execute(stopId);
    }

    /**
     * Exactly "0" becomes "due"; any other string gets "min" appended with no space, so "12" gives
     * "12min".
     */
    private String getFormattedMinute(String minute) {
        return minute.equals("0") ? "due" : minute + "min";
    }


    @Override
    public String onGetTag() {
        return TAG;
    }
}
