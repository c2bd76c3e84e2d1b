/*
 * Shows ride predictions in a list under a fixed header row, backed by a public adapter that
 * starts with an empty list. Tapping a prediction opens the vehicles map for its route, passing
 * the route tag and a numeric stop id. The stop id is looked up by the prediction's stop tag
 * through the stop content provider.
 */
package com.ralratra.transitbus.shared;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.dorlavex.transitbus.CLocal;
import com.dorlavex.transitbus.models.Prediction;
import com.dorlavex.transitbus.routes.PredictionAdapter;
import com.dorlavex.transitbus.routes.VehiclesMapActivity;
import com.dorlavex.core.utils.L;
import com.dorlavex.transitcore.R;

import java.util.ArrayList;

public class UpcomingRidesListFragment extends ListFragment {
    public PredictionAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        L.log();
        super.onActivityCreated(savedInstanceState);

        adapter = new PredictionAdapter(getActivity(), R.layout.prediction_listview_item,
                new ArrayList<Prediction>());
        // Add list header
        View header = getActivity().getLayoutInflater().inflate(R.layout.prediction_listview_header,
                null);

        // Passing false makes the header unselectable, so clicks on it never reach
        // onListItemClick.
        getListView().addHeaderView(header, null, false);

        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Position counts the header row, so the item is read through the list view, which offsets
        // for it, not straight from the adapter.
        Prediction item = (Prediction) l.getItemAtPosition(position);
        L.log(item.toString());

        Intent intent = new Intent(getActivity(), VehiclesMapActivity.class);
        intent.putExtra("routeTag", item.routeTag);

        // Gets 0 when no stop row has this tag.
        int stopId = getStopIdWithTag(item.stopTag);
        intent.putExtra("stopId", stopId);

        startActivity(intent);
    }

    private int getStopIdWithTag(String tag) {
        int stopId = 0;
        Uri uri = CLocal.ContentUri.getStopUri(getActivity());
        Cursor c = getActivity().getContentResolver().query(uri,
                new String[]{"_id"},
                "tag= ?",
                new String[]{tag},
                "_id Limit 1");
        if (c.getCount() > 0) {
            c.moveToFirst();
            stopId = c.getInt(0);
        }
        c.close();
        return stopId;
    }
}
