/*
 * Shows the user's saved favorites in a RecyclerView, loads arrival predictions for each one, and
 * handles the actions on each row. On view creation the list is read from SharedPreferenceHelper
 * into mSavedItems, the adapter is bound, and one PredictionsAsyncTask per item is started; each
 * result is written into that item's predictions and the list is swapped back into the adapter.
 * The action listener handed to the adapter handles delete, per-row refresh, rename, open and
 * color change. Edits from the rename dialog and the color popup go through saveToRepo, which
 * replaces the list entry, swaps the adapter and stores the item. mSavedItems and mAdapter are the
 * state every path updates, and the refresh menu item reruns the full load.
 */
package com.dorlavex.core.f.fav;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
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
import com.dorlavex.core.R;
import com.dorlavex.core.f.shared.OnShareMenuItemSelectedListener;
import com.dorlavex.core.f.shared.TagListener;
import com.dorlavex.core.f.shared.asynctasks.PredictionsAsyncTask;
import com.dorlavex.core.f.shared.asynctasks.PredictionsResult;
import com.dorlavex.core.models.Prediction;
import com.dorlavex.core.models.Route;
import com.dorlavex.core.models.SavedItem;
import com.dorlavex.core.models.Stop;
import com.dorlavex.core.nextbus.webservice.PredictionsHelper;
import com.dorlavex.core.utils.ConnectivityHelper;
import com.dorlavex.core.utils.Helper;
import com.dorlavex.core.utils.L;
import com.dorlavex.core.utils.SharedPreferenceHelper;
import com.dorlavex.core.utils.views.FavoritePopupView;

import java.util.ArrayList;
import java.util.List;

public class FavoritesFragment extends BaseFragment implements TagListener, RenameFavoriteDialogFragment.OnRenameFavoriteListener {

    /**
     * Returned from onGetTag to identify this fragment.
     */
    private static final String TAG = FavoritesFragment.class.getName();
    /**
     * Set from getActivity() in onCreate, so it is null until then; the dialogs, helpers and
     * adapter all use it.
     */
    private Context mContext;
    private FavoritesAdapter mAdapter;
    private FavoritePopupView favoritePopupView;

    private RecyclerView recyclerView;
    /**
     * The favorites on screen; onCreateView replaces it with the list reloaded from preferences,
     * and each action changes it before swapping it into the adapter.
     */
    private List<SavedItem> mSavedItems = new ArrayList<>();
    private TextView emptyView;
    /**
     * Passed to the adapter, which calls these methods from a row's buttons.
     */
    private FavoriteItemActionsOnClickListener favoriteItemActionsOnClickListener = new FavoriteItemActionsOnClickListener() {

        @Override
        public void onDeleteSavedItem(final SavedItem savedItem) {
            L.log();

            // Nothing is removed unless the user confirms; Cancel only dismisses the dialog.
            AlertDialog.Builder dialogBuilder =
                    new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.AlertDialog_AppCompat))
                    .setCancelable(true)
                    .setMessage("Delete this item?")
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removal matches by SavedItem.equals. The in-memory list, adapter and
                            // empty view are updated before the item is deleted from preferences.
                            mSavedItems.remove(savedItem);
                            mAdapter.swapList(mSavedItems);
                            updateEmptyViewVisibility();
                            SharedPreferenceHelper.deleteFavorites(mContext, savedItem);
                        }
                    });
            dialogBuilder.create().show();
        }

        @Override
        public void onRefresh(final SavedItem savedItem, final int adapterPosition, final View refreshButton) {
            L.log(savedItem.toString());

            // With no connection only a toast is shown; the button is not disabled or animated.
            if (!ConnectivityHelper.hasConnection(getContext())){
                Toast.makeText(getContext(), R.string.you_are_not_connected_to_the_internet, Toast.LENGTH_LONG).show();
            } else {

                // The no-arg Handler binds to the looper of the thread running this click handler,
                // so the worker thread's posts run there.
                final Handler uiThreadHandler = new Handler();
                // Looked up once by position; it is null when that row is not laid out, and then
                // the result TextViews are neither hidden nor restored.
                final FavoritesAdapter.FavoritesViewHolder viewHolder =
                        (FavoritesAdapter.FavoritesViewHolder) recyclerView.findViewHolderForAdapterPosition(adapterPosition);

                // hide the results and spin the refresh button while loading
                if (viewHolder != null) {
                    for (TextView eta : viewHolder.txtResults) {
                        eta.setVisibility(View.INVISIBLE);
                    }
                }
                // The button stays unclickable while loading, so a second tap cannot start another
                // thread; the rotation repeats until anim.end() runs.
                refreshButton.setClickable(false);
                final ObjectAnimator anim = ObjectAnimator.ofFloat(refreshButton, "rotation", 0f, 360f);
                anim.setRepeatCount(ObjectAnimator.INFINITE);
                anim.start();

                // Runs on a new thread. Both tags are resolved to database row ids. An item type
                // other than "route" or "stop" leaves result null, so nothing is updated, but the
                // button is still restored.
                Runnable predictionRetrievalAndDisplayBackgroundTask = new Runnable() {
                    @Override
                    public void run() {
                        PredictionsResult result = null;

                        long stopRowId = Helper.getInstance().getStopObjectForStopTag(savedItem.stopTag, mContext)._id;

                        if ("route".equals(savedItem.itemType)) {
                            long routeRowId = Helper.getInstance().getRouteObjectForTag(mContext, savedItem.routeTag)._id;
                            result = PredictionsHelper.getPredictionsForRouteAndStop(mContext, routeRowId, stopRowId);
                        }
                        else if ("stop".equals(savedItem.itemType)) {
                            result = PredictionsHelper.getPredictionsForStop(mContext, stopRowId);
                        }

                        // On success the predictions are written into the item on this worker
                        // thread and the adapter update is posted. On failure the item keeps its
                        // earlier predictions.
                        List<Prediction> predictions = new ArrayList<>();
                        if (result != null && result.isErrorFree()) {
                            predictions = result.getPredictionsWrapper().predictions;
                            savedItem.predictions = predictions;
                            uiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mAdapter != null) {
                                        mAdapter.updateSavedItem(savedItem);
                                    }
                                }
                            });
                        }

                        // run this many millis after the above code executes
                        uiThreadHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Posted whatever the result, 500 ms later, so the spinner turns
                                // for at least half a second after the fetch ends; the update
                                // posted with no delay runs first.
                                if (viewHolder != null) {
                                    for (TextView eta : viewHolder.txtResults) {
                                        eta.setVisibility(View.VISIBLE);
                                    }
                                }
                                refreshButton.setClickable(true);
                                anim.end();
                            }
                        }, 500);
                    }
                };

                // A plain thread, not tied to the fragment's lifecycle.
                new Thread(predictionRetrievalAndDisplayBackgroundTask).start();
            }
        }

        @Override
        public void onEditSavedItem(SavedItem savedItem) {
            L.log();
            // The dialog's result is routed through saveToRepo, so the renamed item is both shown
            // and stored.
            RenameFavoriteDialogFragment renameFavoriteDialogFragment =
                    new RenameFavoriteDialogFragment(
                            savedItem,
                            new RenameFavoriteDialogFragment.OnRenameFavoriteListener() {
                                @Override
                                public void onRename(SavedItem savedItem) {
                                    saveToRepo(savedItem);
                                }
                            });
            renameFavoriteDialogFragment.show(getFragmentManager(), RenameFavoriteDialogFragment.TAG);
        }

        @Override
        public void onOpenSavedItem(SavedItem savedItem) {
            L.log();
            // Opening is left to the host activity, and happens only if it implements
            // OnFavoritesFragmentListener; otherwise the tap does nothing.
            if (savedItem != null && getActivity() instanceof OnFavoritesFragmentListener){
                ((OnFavoritesFragmentListener) getActivity()).onOpenSavedItem(savedItem);
            }
        }

        @Override
        public void onColorChangeSavedItem(final SavedItem savedItem, View v) {
            FavoritePopupView.FavoritePopupViewListener favoritePopupViewListener = new FavoritePopupView.FavoritePopupViewListener() {
                @Override
                public void onUpdatedSaveItem(SavedItem savedItem) {
                    saveToRepo(savedItem);
                }
            };

            // Kept in a field so onOptionsItemSelected can dismiss it when a menu item is chosen.
            favoritePopupView = new FavoritePopupView(mContext, savedItem, favoritePopupViewListener);
            favoritePopupView.show(v);
        }

        // Finds the entry by equals and replaces it. If the item is no longer in the list, nothing
        // is shown or stored. For example, with [A, B], an edited B is found at index 1, set
        // there, swapped into the adapter and written to preferences.
        private void saveToRepo(SavedItem savedItem) {
            int index = mSavedItems.indexOf(savedItem);
            if (index != -1) {
                mSavedItems.set(index, savedItem);
                mAdapter.swapList(mSavedItems);
                SharedPreferenceHelper.putFavorites(mContext, savedItem);
            }
        }
    };

    /**
     * Public and argument-free so the framework can re-create the fragment.
     */
    public FavoritesFragment(){}

    /**
     * Uses an empty arguments bundle; the fragment reads all of its data from preferences.
     */
    public static FavoritesFragment newInstance() {
        L.log();
        FavoritesFragment favoritesFragment = new FavoritesFragment();
        Bundle args = new Bundle();
        favoritesFragment.setArguments(args);
        return favoritesFragment;
    }

    // -------------------------------------------------------------------------------------
    // FRAGMENT METHODS
    // -------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.log();
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called.
        setHasOptionsMenu(true);
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.log();
        View rootView = inflater.inflate(R.layout.favorites_fragment_layout, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.favorites_recycler_view);
        emptyView = (TextView) rootView.findViewById(R.id.empty);
        // Draws the star icon above the empty-list text.
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.star_off, 0, 0);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // Each new view rereads the list from preferences, dropping predictions held in memory,
        // and then starts a fresh load.
        mSavedItems = SharedPreferenceHelper.getSavedItems(mContext);
        initAdapter(mSavedItems);
        loadPredictionsAndSetAdapter(mSavedItems);

        // Logged once per view creation, not per resume.
        FirebaseAnalytics.getInstance(getContext()).logEvent("favorites_enter", null);

        return rootView;
    }

    /**
     * The adapter is built once and kept across view re-creation. Later calls give it the reloaded
     * list and attach it to the new RecyclerView.
     */
    private void initAdapter(List<SavedItem> savedItems) {
        L.log();
        if (mAdapter == null) {
            mAdapter = new FavoritesAdapter(mContext, mSavedItems, favoriteItemActionsOnClickListener);
        } else {
            mAdapter.swapList(mSavedItems);
        }
        recyclerView.setAdapter(mAdapter);
        // Needs emptyView, so this can only run after onCreateView has inflated it.
        updateEmptyViewVisibility();
    }

    /**
     * The empty view is visible exactly when the list has no items.
     */
    private void updateEmptyViewVisibility() {
        if (mSavedItems.size() == 0){
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        L.log();
        // Each resume marks the favorites drawer entry and sets the title, but only if the host
        // implements these callbacks.
        if (getActivity() instanceof DrawerAdapterSelectionCallback){
            ((DrawerAdapterSelectionCallback) getActivity()).setDrawerItemSelection(R.id.nav_item_favorites);
        }
        if (getActivity() instanceof ActionBarCallback){
            ((ActionBarCallback) getActivity()).setActionBarTitle(getString(R.string.title_favorites));
        }
    }


    @Override
    public void onPause() {
        L.log();
        super.onPause();
    }

    // -------------------------------------------------------------------------------------
    // MISC
    // -------------------------------------------------------------------------------------

    private void loadPredictionsAndSetAdapter(final List<SavedItem> savedItems) {
        // Both callers pass mSavedItems. The route and stop are looked up on the calling thread,
        // and each item's task then runs on the thread pool.
        L.log();
        // In onCreateView the adapter already exists at this point, so this branch does not run
        // there.
        if (mAdapter == null) {
            initAdapter(savedItems);
        }

        for (final SavedItem savedItem : savedItems){

            PredictionsAsyncTask predictionsAsyncTask = new PredictionsAsyncTask(getActivity()){
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Clears the old predictions as each task starts.
                    savedItem.predictions = null;
                }

                @Override
                protected void onPostExecute(PredictionsResult result) {
                    // On an error the item keeps the null set in onPreExecute and the adapter is
                    // not swapped.
                    if (result.isErrorFree()) {
                        savedItem.predictions = result.getPredictionsWrapper().predictions;
                        if (mAdapter != null) {
                            // Swaps the whole list once per successful item, so n favorites can
                            // cause up to n swaps as results arrive.
                            mAdapter.swapList(savedItems);
                            updateEmptyViewVisibility();
                        }
                    }
                }
            };

            if ("route".equals(savedItem.itemType)){
                String routeTag = savedItem.routeTag;
                String stopTag = savedItem.stopTag;
                Route route = Helper.getInstance().getRouteObjectForTag(mContext, routeTag);
                Stop stop = Helper.getInstance().getStopObjectForStopTag(stopTag, mContext);
                // THREAD_POOL_EXECUTOR lets the per-item tasks run in parallel instead of one
                // after another. Route items pass the route and stop row ids, stop items pass only
                // the stop id, and other types start no task.
                predictionsAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{route._id, stop._id});
            }
            else if ("stop".equals(savedItem.itemType)){
                Stop stop = Helper.getInstance().getStopObjectForStopTag(savedItem.stopTag, mContext);
                predictionsAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{stop._id});
            }
        }
    }

    // -------------------------------------------------------------------------------------
    // RENAME LISTENER
    // -------------------------------------------------------------------------------------

    @Override
    public void onRename(SavedItem savedItem) {

    }

    // -------------------------------------------------------------------------------------
    // MENU
    // -------------------------------------------------------------------------------------
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        L.log();
        inflater.inflate(R.menu.favorites, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        L.log();
        boolean handled = false;

        // An open color popup is closed before any menu item is handled.
        if (favoritePopupView != null && favoritePopupView.isShowing()){
            favoritePopupView.dismissIfPossible();
        }

        int itemId = item.getItemId();
        // Counted as handled even when the host cannot share, so the event is not passed on.
        if (itemId == R.id.menu_item_share) {
            if (getActivity() instanceof OnShareMenuItemSelectedListener) {
                ((OnShareMenuItemSelectedListener) getActivity()).launchShareIntent(item);
            }
            handled = true;
        } else if (itemId == R.id.menu_item_refresh) {
            // Reloads predictions for every favorite.
            loadPredictionsAndSetAdapter(mSavedItems);
            handled = true;
        }
        // False for other items lets the host or other fragments handle them.
        return handled;
    }

    @Override
    public String onGetTag() {
        L.log();
        return TAG;
    }

    /**
     * Implemented by the host activity to open a favorite's detail.
     */
    public interface OnFavoritesFragmentListener {
        void onOpenSavedItem(SavedItem savedItem);
    }
}
