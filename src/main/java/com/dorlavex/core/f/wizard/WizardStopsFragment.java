/*
 * Lists the stops for a route and direction and passes the stop the user picks to the host
 * activity. newInstance packs the route id and a direction id array into the arguments, and
 * onCreateView reads them back and queries the stops for the route and the first direction. Typing
 * in the filter box runs a new title query and hands its cursor to the adapter. Clicks go to the
 * activity through StopsFragmentListener with the route id and the full direction array. The first
 * cursor is closed in onDestroyView.
 */
package com.dorlavex.core.f.wizard;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dorlavex.core.ActionBarCallback;
import com.dorlavex.core.BaseFragment;
import com.dorlavex.core.R;
import com.dorlavex.core.f.shared.TagListener;
import com.dorlavex.core.utils.ContentUriHelper;
import com.dorlavex.core.utils.L;
import com.dorlavex.core.utils.volley.VolleyImageLoader;

/*
 * this class is a list of stops
 * call a newInstance for this class
 * it shows the stops of the given route and direction
 * and lets the user pick one
 * 
 * */

public class WizardStopsFragment extends BaseFragment implements TagListener {

    public final String TAG = WizardStopsFragment.class.getName();

    private StopsRecyclerAdapter adapter;
    private ActionBarCallback actionbarCallback;
    /**
     * Set from the arguments in onCreateView; every query uses only the first element, but the
     * whole array goes to the listener.
     */
    long[] directionsIds;
    long routeId;

    private Cursor cursor;

    /**
     * Return an instance of this fragment
     *
     * @return WizardStopsFragment
     */
    public static WizardStopsFragment newInstance(long routeId, long[] dirs) {
        L.log();
        WizardStopsFragment fragment = new WizardStopsFragment();

        Bundle args = new Bundle();
        // The same concatenated key is read back in onCreateView, so both strings must stay
        // identical or the directions come back null.
        args.putLongArray("directions" + " sdlks flk sjfsj flsk", dirs);
        args.putLong("routeId", routeId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The host activity gets the route id, the full direction array, the stop's row id and the
     * clicked view.
     */
    public interface StopsFragmentListener {
        void onStopSelected(long routeId, long[] directionId, long stopId, View v);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Checked cast, so a host without ActionBarCallback leaves the field null and onResume
        // sets no title.
        if (getActivity() instanceof ActionBarCallback) {
            actionbarCallback = (ActionBarCallback) getActivity();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (actionbarCallback != null) {
            actionbarCallback.setActionBarTitle("Choose Stop");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.log();
        // The arguments must hold a non-empty direction array: directionsIds[0] below throws on a
        // null or empty array.
        directionsIds = getArguments().getLongArray("directions" + " sdlks flk sjfsj flsk");
        routeId = getArguments().getLong("routeId");

        View v = inflater.inflate(R.layout.fragment_wizard_stop, container, false);

        EditText editTextFilterStops = (EditText) v.findViewById(R.id.editTextFilterStops);
        editTextFilterStops.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // if the adapter is null, do nothing
                if (adapter != null) {
                    // Each keystroke runs a synchronous query for stops of the first direction
                    // whose title contains the text; typing "main" searches with "%main%".
                    Uri myUri = ContentUriHelper.getStopUri(directionsIds[0], getActivity());
                    Cursor mCursor = getActivity().getContentResolver().query(myUri, new String[]{"Stops._id", "Stops.title", "Stops.stopId", "Stops.lat", "Stops.lon"},
                            "Stops.title LIKE ?", new String[]{"%" + s + "%"}, null);
                    adapter.updateData(mCursor);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.stopsRecyclerView);

        // The first list is the route's stops for its first direction only.
        Uri uri = ContentUriHelper.getStopsAtDirectionAtRoute(routeId, directionsIds[0], getActivity());
        cursor = getActivity().getContentResolver().query(uri, new String[]{"Stops._id", "Stops.title", "Stops.stopId", "Stops.lat", "Stops.lon"}, null, null, null);


        VolleyImageLoader volleyImageLoader = VolleyImageLoader.getInstance(getActivity());

        adapter = new StopsRecyclerAdapter(getActivity(), cursor, volleyImageLoader);

        StopsRecyclerAdapter.OnStopsRecyclerAdapterListener listener = new StopsRecyclerAdapter.OnStopsRecyclerAdapterListener() {
            @Override
            public void onStopClicked(long stopRowId, View view) {
                if (getActivity() instanceof StopsFragmentListener) {
                    ((StopsFragmentListener) getActivity()).onStopSelected(routeId, directionsIds, stopRowId, view);
                }
            }
        };
        adapter.setOnStopsRecyclerAdapterListener(listener);
        // RecyclerView allows stable ids to change only before the adapter has observers, so this
        // must come before setAdapter.
        adapter.setHasStableIds(true);

        //layout manager
        RecyclerView.LayoutManager manager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);

        return v;
    }

    @Override
    public String onGetTag() {
        return TAG;
    }

    @Override
    public void onDestroyView() {
        // Only the first query's cursor is tracked here; cursors from the filter box go straight
        // to the adapter.
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroyView();
    }
}
