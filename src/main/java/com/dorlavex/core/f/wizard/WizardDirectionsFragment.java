/*
 * Shows one route's header and its list of directions, and reports the user's choice to the host
 * activity. The route id arrives in the arguments bundle, and onCreateView reads it to build a
 * circular route badge, the route title, and a RecyclerView fed by a directions cursor. The
 * adapter's callbacks add that route id and forward single or multiple direction picks to the
 * activity when it implements DirectionsFragmentListener. The cursor is opened in onCreateView and
 * closed in onDestroyView, so each view gets its own query.
 */
package com.dorlavex.core.f.wizard;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlavex.core.ActionBarCallback;
import com.dorlavex.core.R;
import com.dorlavex.core.f.shared.TagListener;
import com.dorlavex.core.models.Route;
import com.dorlavex.core.utils.BitmapHelper;
import com.dorlavex.core.utils.ContentUriHelper;
import com.dorlavex.core.utils.Helper;
import com.dorlavex.core.utils.IntentHelper;
import com.dorlavex.core.utils.L;

/**
 * show list of directions associated with a given Route id passed in via setArguments
 * <p>
 * allow the user to click a direction
 */
public class WizardDirectionsFragment extends Fragment implements TagListener {

    /**
     * Instance field returned by onGetTag, so other code can identify this fragment by its fully
     * qualified class name.
     */
    public final String TAG = WizardDirectionsFragment.class.getName();

    private Cursor cursor;
    private ActionBarCallback actionbarCallback;
    private long routeId;
    /**
     * Cached per instance: onCreateView fetches the agency string only on the first view creation
     * and reuses it when the view is rebuilt.
     */
    private String agency;
    /**
     * projection for the directions query
     */
    private final String[] projection = new String[]{
            "Directions._id", "Directions.tag", "Directions.title", "Directions.name", "Directions.useForUI", "Directions.branch"
            , "Directions.route__tag"
    };

    /**
     * The route id goes under "routeId", the key onCreateView reads back, so a fragment built
     * without this factory has no arguments and onCreateView would fail.
     */
    public static WizardDirectionsFragment newInstance(long routeId) {
        L.log();
        WizardDirectionsFragment frag = new WizardDirectionsFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("routeId", routeId);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (actionbarCallback != null) {
            actionbarCallback.setActionBarTitle("Choose Direction");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Unchecked cast, so the host activity must implement ActionBarCallback or this throws
        // ClassCastException; onResume runs after this, so the callback is normally set there.
        actionbarCallback = (ActionBarCallback) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.log();
        setHasOptionsMenu(true);
        routeId = getArguments().getLong("routeId");

        View v = inflater.inflate(R.layout.layout_directions_fragment, container, false);

        Route mRoute = Helper.getInstance().getRouteObject(getContext(), routeId);

        // The badge is 54 dp across, converted to pixels for the screen density so it keeps the
        // same physical size on every device.
        int size = BitmapHelper.dpToPx(getContext(), 54 * 1);
        Bitmap bitmap = BitmapHelper.getCircularBitmap(size, Helper.getColorResource(getContext(), R.color.primary));
        if (agency == null) {
            agency = Helper.getAgencyString(getActivity());
        }
        String routeText = Helper.getRouteCircleText(agency, mRoute);
        Bitmap routeBitmap = BitmapHelper.drawTextToBitmap(getResources(), routeText, 20, Color.WHITE, 50, 50, bitmap);

        ImageView imageView = (ImageView) v.findViewById(R.id.imageViewRoute);
        imageView.setImageBitmap(routeBitmap);

        TextView routeNameTextView = (TextView) v.findViewById(R.id.textViewRouteName);
        routeNameTextView.setText(mRoute.title);

        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.directionsRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);


        Uri uri = ContentUriHelper.getDirectionUri(routeId, getActivity());
        // The query runs on the calling thread while the view is built. The cursor is kept in a
        // field because the adapter reads rows from it, and onDestroyView must close it.
        cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        DirectionsRecyclerAdapter directionsRecyclerAdapter = new DirectionsRecyclerAdapter(getActivity(), cursor, new DirectionsRecyclerAdapter.MyRecyclerAdapterListener() {
            @Override
            public void onDirectionsSelected(long[] directionIds) {
                // The field routeId is used here, so the activity learns which route the picked
                // directions belong to; if the host doesn't implement the listener, the click is
                // dropped.
                if (getActivity() instanceof DirectionsFragmentListener) {
                    ((DirectionsFragmentListener) getActivity()).onDirectionsSelected(routeId, directionIds);
                }
            }

            @Override
            public void onDirectionSelected(long directionId) {
                if (getActivity() instanceof DirectionsFragmentListener) {
                    ((DirectionsFragmentListener) getActivity()).onDirectionSelected(routeId, directionId);
                }
            }
        });

        recyclerView.setAdapter(directionsRecyclerAdapter);
        return v;
    }

    public interface DirectionsFragmentListener {
        void onDirectionsSelected(long routeId, long[] directionIds);

        void onDirectionSelected(long routeId, long direction);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            IntentHelper.openParentActivity(getActivity(), WizardActivity.class.getName());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        // The view and its adapter are going away here, so nothing reads the cursor afterwards;
        // the null check covers a view that failed before the query ran.
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroyView();
    }

    @Override
    public String onGetTag() {
        return TAG;
    }
}
