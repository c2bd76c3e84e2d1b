/*
 * Lists all routes and lets the user narrow them by typing part of a title, then reports the
 * picked route to the host activity. A CursorLoader started in onCreate supplies the first cursor
 * to a RouteListAdapter created once per fragment. Each edit to the filter box runs the adapter's
 * filter, which calls mFilterQueryProvider to build a title LIKE query with the same projection
 * and order. The list scroll position is saved in onSaveInstanceState, read back in
 * onActivityCreated, and reapplied whenever the loader delivers rows. The filter keyboard type
 * comes from a saved preference and is reapplied when the settings dialog changes it.
 */
package com.dorlavex.core.f.wizard;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorlavex.core.ActionBarCallback;
import com.dorlavex.core.BundleBuilder;
import com.dorlavex.core.DrawerAdapterSelectionCallback;
import com.dorlavex.core.MainActivity;
import com.dorlavex.core.MyApplication;
import com.dorlavex.core.R;
import com.dorlavex.core.f.shared.KeyboardStyleAlertDialog;
import com.dorlavex.core.f.shared.TagListener;
import com.dorlavex.core.utils.ContentUriHelper;
import com.dorlavex.core.utils.KeyboardStyle;
import com.dorlavex.core.utils.L;
import com.dorlavex.core.utils.SharedPreferenceHelper;

/**
 * show list of routes
 * <p>
 * allow the user to click a route
 */
public class WizardRoutesListFragment extends ListFragment implements TagListener {

    /**
     * This is the loader id within the fragment's loader manager. Calling restartLoader with this
     * id replaces any loader already registered under it.
     */
    private static final int LOADER_ID = 551375;

    public static final String TAG = WizardRoutesListFragment.class.getName();

    public Context mContext;
    private ActionBarCallback actionbarCallback;
    private DrawerAdapterSelectionCallback drawerAdapterCallback;

    /**
     * Created in onCreate rather than onCreateView, so the same adapter and its current cursor
     * survive the list view being rebuilt.
     */
    private RouteListAdapter mCursorAdapter;

    /**
     * The scroll state of the list, which stays in this field so each later onLoadFinished can put
     * the list back at the saved position.
     */
    private Parcelable listViewState;
    private EditText mFilterEditText;

    /**
     * The projection includes "_id" because the adapter reports that column as the item id that
     * onListItemClick forwards as the route table id.
     */
    String[] projection = new String[]{"_id", "title", "tag", "shortTitle"};

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallBack = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle arg) {
            L.log();
            // Rows come sorted by _id ascending, the same order runQuery uses, so filtering never
            // reorders the routes it keeps.
            return new CursorLoader(mContext, ContentUriHelper.getRouteUri(mContext), projection, null, null, "_id ASC"); //generate cursor on background thread (separate from UI thread)
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            L.log();
            // Drops the adapter's hold on the loader's cursor before the loader releases it.
            mCursorAdapter.swapCursor(null); //move from cursor to null when loader is reset
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            L.log();
            // A null cursor leaves the adapter showing whatever it had before.
            if (cursor != null) { //passing in cursor that was returned by the loader
                mCursorAdapter.swapCursor(cursor);
                if (listViewState != null) {
                    L.log("restoring listViewState");
                    // Restored only after the swap, so the list already has the rows the saved
                    // position refers to.
                    getListView().onRestoreInstanceState(listViewState);
                }
            } else {
                L.log("cursor was null in onLoadFinished :(");
            }
        }
    };

    /**
     * The arguments bundle is empty, but it gives the fragment non-null arguments.
     */
    public static WizardRoutesListFragment newInstance() {
        L.log();
        WizardRoutesListFragment frag = new WizardRoutesListFragment();
        Bundle bundle = new Bundle();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        L.log();
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        setHasOptionsMenu(true);

        // Starts with a null cursor; rows appear only once the loader calls onLoadFinished.
        mCursorAdapter = new RouteListAdapter(mContext, null, new RouteListAdapter.RouteListRowListener() {
            @Override
            public void routePathImageClicked(long routeTableId) {
                L.log();
                // The route id is cast to int for the event, so only its low 32 bits are logged.
                FirebaseAnalytics.getInstance(getContext()).logEvent("wiz_routelist_click_routepath", new BundleBuilder().putInt("id", (int) routeTableId).create());
                if (getActivity() instanceof RoutesListFragmentListener) {
                    ((RoutesListFragmentListener) getActivity()).onRoutePathImageSelected(routeTableId);
                }
            }
        });
        setListAdapter(mCursorAdapter);
        LoaderManager.enableDebugLogging(false);
        getLoaderManager().restartLoader(LOADER_ID, null, loaderCallBack); //since it is in the fragment, it is destroyed with the fragment

        setHasOptionsMenu(true);

        // Both callbacks are cast only after an instanceof check, so they stay null for other
        // hosts, and onResume skips them.
        if (getActivity() instanceof ActionBarCallback) {
            actionbarCallback = (ActionBarCallback) getActivity();
        }

        if (getActivity() instanceof DrawerAdapterSelectionCallback) {
            drawerAdapterCallback = (DrawerAdapterSelectionCallback) getActivity();
        }
    }

    /**
     * Maps the saved preference to an input type: NUMBER_STYLE gives a numeric keypad, while
     * FULL_KEYBOARD_STYLE and any other value give a text keyboard.
     */
    private void updateKeyboardStyleOption(EditText filterText) {
        KeyboardStyle keyboardstyle = SharedPreferenceHelper.getRouteFilterKeyboardType(getActivity());
        switch (keyboardstyle) {
            case NUMBER_STYLE: {
                filterText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            }
            case FULL_KEYBOARD_STYLE: {
                filterText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            }
            default:
                filterText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.log();
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.layout_routes_fragment, container, false);

        mFilterEditText = (EditText) v.findViewById(R.id.editTextFilterRoutesListView);
        mFilterEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // when the text changes, begin to filter the route list based on the title
                mCursorAdapter.getFilter().filter(s);
            }
        });

        // The adapter calls this provider each time the filter text changes, so its query replaces
        // the loader's cursor with the filtered rows.
        mCursorAdapter.setFilterQueryProvider(mFilterQueryProvider);

        // Applied when the view is created so the filter box opens with the saved keyboard type.
        updateKeyboardStyleOption(mFilterEditText);
        ImageButton mSettingsButton = (ImageButton) v.findViewById(R.id.keyboardSetting);
        mSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardStyleAlertDialog keyboardAlert = new KeyboardStyleAlertDialog(getActivity(), new KeyboardStyleAlertDialog.KeyboardStyleChangedListener() {
                    @Override
                    public void onKeyboardStyleChanged() {
                        L.log();
                        // Re-reads the preference the dialog just changed and applies it to the
                        // same filter box.
                        updateKeyboardStyleOption(mFilterEditText);
                    }
                });
                keyboardAlert.getDialog().show();
            }
        });

        FirebaseAnalytics.getInstance(getContext()).logEvent("wiz_routelist_entered", null);

        return v;
    }

    /**
     * Builds the filtered query for the adapter; the adapter takes ownership of the returned
     * cursor.
     */
    private FilterQueryProvider mFilterQueryProvider = new FilterQueryProvider() {
        @Override
        public Cursor runQuery(CharSequence constraint) {
            L.log(constraint.toString());
            String search = null;
            String[] searchArgs = null;

            // An empty constraint leaves selection and args null, which returns every route.
            // Typing "12" gives "title LIKE ?" with the argument "%12%", which matches any title
            // containing 12.
            if (constraint.length() > 0) {
                search = "title LIKE ?";
                searchArgs = new String[]{"%" + constraint + "%"};
            }

            Uri uri = ContentUriHelper.getRouteUri(mContext);

            return mContext.getContentResolver().query(uri, projection, search, searchArgs, "_id ASC");
        }
    };


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        L.log();
        // The id is the clicked row's _id, which the host receives as routeTableId together with
        // the row view. The analytics event is logged only when the host is a listener.
        super.onListItemClick(l, v, position, id);

        if (getActivity() instanceof RoutesListFragmentListener) {
            ((RoutesListFragmentListener) getActivity()).onRouteSelected(id, v);
            FirebaseAnalytics.getInstance(getContext()).logEvent("wiz_routelist_click_a_route", new BundleBuilder().putInt("id", (int) id).create());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only a recreated fragment has saved state; the key must match the one
        // onSaveInstanceState writes.
        if (savedInstanceState != null) {
            L.log();
            listViewState = savedInstanceState.getParcelable("routeListState");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        L.log();
        // The state is also kept in the field, so a later onLoadFinished on this same instance
        // restores the same position. Without a view (on the back stack) the last state is kept.
        if (getView() != null) {
            listViewState = getListView().onSaveInstanceState();
        }
        outState.putParcelable("routeListState", listViewState);
        super.onSaveInstanceState(outState);
    }

    public interface RoutesListFragmentListener {
        void onRouteSelected(long routeTableId, View view); //will handle the routeTableId in the interface implementation

        void onRoutePathImageSelected(long routeTableId);
    }

    @Override
    public void onResume() {
        L.log();
        super.onResume();

        if (actionbarCallback != null) {
            actionbarCallback.setActionBarTitle("Choose Route");
        }

        if (drawerAdapterCallback != null) {
            // Marks the routes entry in the navigation drawer each time this screen returns to the
            // foreground.
            drawerAdapterCallback.setDrawerItemSelection(MainActivity.ROUTES_DRAWERITEM);
        }

        //track this screen launch
        ((MyApplication) getActivity().getApplication()).setScreenName(getClass().getSimpleName());
    }

    @Override
    public void onDestroy() {
        L.log();
        super.onDestroy();
    }

    @Override
    public String onGetTag() {
        return TAG;
    }

}
