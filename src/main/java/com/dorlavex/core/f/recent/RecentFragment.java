/*
 * Shows the recently viewed routes and stops, read from shared preferences, in a RecyclerView
 * backed by RecentAdapter. On view creation it sorts the items, shows them with placeholder
 * results, then starts one background prediction load per item whose completion re-sorts and
 * rebinds the whole list. The adapter's buttons call back into this fragment: refresh fetches one
 * item's predictions on a separate thread while spinning the button, and open hands the saved item
 * to the host activity. Drawer selection, action bar title and sharing are delegated to the host
 * activity when it implements the matching interface.
 */
package com.dorlavex.core.f.recent;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorlavex.core.ActionBarCallback;
import com.dorlavex.core.BaseFragment;
import com.dorlavex.core.DrawerAdapterSelectionCallback;
import com.dorlavex.core.MainActivity;
import com.dorlavex.core.R;
import com.dorlavex.core.f.fav.FavoritesFragment;
import com.dorlavex.core.f.shared.OnShareMenuItemSelectedListener;
import com.dorlavex.core.f.shared.TagListener;
import com.dorlavex.core.f.shared.asynctasks.PredictionsAsyncTask;
import com.dorlavex.core.f.shared.asynctasks.PredictionsResult;
import com.dorlavex.core.models.Prediction;
import com.dorlavex.core.models.RecentItem;
import com.dorlavex.core.models.Route;
import com.dorlavex.core.models.Stop;
import com.dorlavex.core.nextbus.webservice.PredictionsHelper;
import com.dorlavex.core.utils.ConnectivityHelper;
import com.dorlavex.core.utils.Helper;
import com.dorlavex.core.utils.L;
import com.dorlavex.core.utils.SharedPreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecentFragment extends BaseFragment implements TagListener {

    /**
     * Returned by onGetTag as this fragment's tag.
     */
    private static final String TAG = RecentFragment.class.getName();

    private RecentAdapter mAdapter;
    private List<RecentItem> mRecentItems = new ArrayList<>();
    private Context mContext;
    private RecyclerView recyclerView;
    private TextView emptyView;

    public static RecentFragment newInstance() {
        RecentFragment f = new RecentFragment();
        Bundle b = new Bundle();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is kept for the fragment's life and used for the adapter, helper
        // lookups and prediction calls.
        mContext = getActivity().getApplicationContext();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recent_fragment_layout, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recent_recycler_view);
        emptyView = (TextView) view.findViewById(R.id.empty);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // The adapter is set before the loads start, because each load's completion calls swapList
        // on it; the empty view depends only on the stored list, so it is set once here.
        mRecentItems = SharedPreferenceHelper.getRecentItems(mContext);
        initAdapter(mRecentItems);
        updateEmptyViewVisibility();
        loadPredictionsAndSetAdapter(mRecentItems);
        FirebaseAnalytics.getInstance(getContext()).logEvent("recents_enter", null);
        return view;
    }

    private void initAdapter(List<RecentItem> recentItems) {
        // Every item starts with an empty prediction list, which the adapter renders as four
        // dashes until a load replaces it.
        for (RecentItem recentItem: recentItems) recentItem.mSavedItem.predictions = new ArrayList<>();
        // Sorted in place by RecentItem's natural ordering, so this fragment and the adapter share
        // one sorted list.
        Collections.sort(recentItems);
        this.mAdapter = new RecentAdapter(mContext, recentItems, recentItemActionsOnClickListener);
        recyclerView.setAdapter(mAdapter);
    }

    private void updateEmptyViewVisibility() {
        if (mRecentItems.size() == 0) emptyView.setVisibility(View.VISIBLE);
        else emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof DrawerAdapterSelectionCallback) {
            ((DrawerAdapterSelectionCallback) getActivity()).setDrawerItemSelection(MainActivity.RECENT_DRAWERITEM);
        }
        if (getActivity() instanceof ActionBarCallback) {
            ((ActionBarCallback) getActivity()).setActionBarTitle(getString(R.string.title_recent));
        }

    }


    @Override
    public void onPause() {
        super.onPause();
    }

    private void loadPredictionsAndSetAdapter(final List<RecentItem> recentItems) {
        L.log();

        // Only creates an adapter if none exists; from onCreateView one is already set.
        if (this.mAdapter == null) initAdapter(recentItems);

        for (final RecentItem recentItem : recentItems) {
            // One task per item, each capturing its own item and the shared list.
            PredictionsAsyncTask predictionsAsyncTask = new PredictionsAsyncTask(getActivity()) {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Runs on the UI thread before the work starts: null predictions make the
                    // adapter hide this row's results on its next bind until a result arrives.
                    recentItem.mSavedItem.predictions = null;
                }

                @Override
                protected void onPostExecute(PredictionsResult result) {
                    // On an error the predictions stay null and the row stays hidden; on success
                    // the whole list is re-sorted and rebound rather than just this row.
                    if (result.isErrorFree()) {
                        recentItem.mSavedItem.predictions = result.getPredictionsWrapper().predictions;
                        if (mAdapter != null) {
                            Collections.sort(recentItems);
                            mAdapter.swapList(recentItems);
                        }
                    }
                }
            };

            String routeTag;
            String stopTag;
            Route route;
            Stop stop;

            if ("route".equals(recentItem.mSavedItem.itemType)) {
                routeTag = recentItem.mSavedItem.routeTag;
                stopTag = recentItem.mSavedItem.stopTag;
                route = Helper.getInstance().getRouteObjectForTag(mContext, routeTag);
                stop = Helper.getInstance().getStopObjectForStopTag(stopTag, mContext);
                // THREAD_POOL_EXECUTOR lets the per-item loads run side by side instead of one
                // after another on AsyncTask's default serial executor. Route rows pass the route
                // and stop row ids, stop rows only the stop's; items of any other type get no task
                // and keep the empty list from initAdapter.
                predictionsAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, route._id, stop._id);
            } else if ("stop".equals(recentItem.mSavedItem.itemType)) {
                stopTag = recentItem.mSavedItem.stopTag;
                stop = Helper.getInstance().getStopObjectForStopTag(stopTag, mContext);
                predictionsAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stop._id);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.favorites, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Share is reported as handled even when the activity cannot launch it; every other item
        // returns false so others may handle it.
        if (item.getItemId() == R.id.menu_item_share) {
            if (getActivity() instanceof OnShareMenuItemSelectedListener) {
                ((OnShareMenuItemSelectedListener) getActivity()).launchShareIntent(item);
            }
            handled = true;
        }

        return handled;
    }

    /**
     * Passed to the adapter, which calls it from each row's open and refresh buttons.
     */
    private RecentItemActionsOnClickListener recentItemActionsOnClickListener = new RecentItemActionsOnClickListener() {

        @Override
        public void onRefresh(final RecentItem recentItem, final int position, final View view) {
            L.log(recentItem.toString());

            // Without a connection nothing changes on the row: no spinner, and results stay
            // visible.
            if (!ConnectivityHelper.hasConnection(getContext())) {
                Toast.makeText(getContext(), R.string.you_are_not_connected_to_the_internet, Toast.LENGTH_LONG).show();
                return;
            }

            // Created on the UI thread, where click callbacks run, so runnables posted to it later
            // touch views there.
            final Handler handler = new Handler();

            // Null when the row is off screen; then only the button is animated.
            final RecentAdapter.RecentsViewHolder viewHolder = (RecentAdapter.RecentsViewHolder) recyclerView.findViewHolderForAdapterPosition(position);

            if (viewHolder != null) {
                for (TextView tv : viewHolder.txtResults) {
                    tv.setVisibility(View.INVISIBLE);
                }
            }

            // The button stays disabled and spinning until the delayed restore below, which blocks
            // a second refresh of the same row meanwhile.
            view.setClickable(false);
            final ObjectAnimator anim = ObjectAnimator.ofFloat(view, "rotation", 0, 360);
            anim.setRepeatCount(ValueAnimator.INFINITE);
            anim.start();

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (recentItem.mSavedItem != null) {
                        PredictionsResult result = null;
                        // The stop's row id is needed for both item types; route rows also look up
                        // the route's.
                        final long stopRowId = Helper.getInstance().getStopObjectForStopTag(recentItem.mSavedItem.stopTag, mContext)._id;
                        if ("route".equals(recentItem.mSavedItem.itemType)) {
                            final Route route = Helper.getInstance().getRouteObjectForTag(mContext, recentItem.mSavedItem.routeTag);
                            // These fetches run on the plain thread started below, off the UI
                            // thread, and return their result directly.
                            result = PredictionsHelper.getPredictionsForRouteAndStop(mContext, route._id, stopRowId);
                        } else if ("stop".equals(recentItem.mSavedItem.itemType)) {
                            result = PredictionsHelper.getPredictionsForStop(mContext, stopRowId);
                        }
                        List<Prediction> predictions = new ArrayList<>();
                        if (result != null && result.isErrorFree()) {
                            predictions = result.getPredictionsWrapper().predictions;
                            // Predictions are written on the background thread, then the row is
                            // rebound through the handler on the UI thread.
                            recentItem.mSavedItem.predictions = predictions;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mAdapter.updateRecentItem(recentItem);
                                }
                            });
                        }

                        // Runs half a second later whether or not the fetch succeeded, so the
                        // spinner stops and results reappear even after an error; a failed fetch
                        // leaves the old predictions in place.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (viewHolder != null) {
                                    for (TextView tv : viewHolder.txtResults) {
                                        tv.setVisibility(View.VISIBLE);
                                    }
                                }

                                view.setClickable(true);
                                anim.end();
                            }
                        }, 500);
                    }
                }
            };
            // A new thread is started for each refresh tap that passes the connection check.
            Thread t = new Thread(r);
            t.start();
        }

        @Override
        public void onOpenSavedItem(RecentItem recentItem) {
            L.log();
            // A null item, or an activity that does not implement the listener, leaves the tap
            // without effect.
            if (recentItem != null && getActivity() instanceof FavoritesFragment.OnFavoritesFragmentListener) {
                ((FavoritesFragment.OnFavoritesFragmentListener) getActivity()).onOpenSavedItem(recentItem.mSavedItem);
            }
        }
    };

    @Override
    public String onGetTag() {
        return TAG;
    }
}
