/*
 * Lists routes with a text filter, fed by a CursorLoader on the route URI under loader id 1, which
 * starts in onCreate and restarts on every onResume. Loaded cursors reach RouteListAdapter through
 * a wrapper whose close does nothing. Typing runs filterQueryProvider, and searchQuery swaps in a
 * prefix-match query directly. A row click opens RouteDetailFragmentActivity and a row's map
 * button opens RoutePathMapActivity, each with a "routeId" extra. The host activity must implement
 * the search and share listeners that onAttach casts it to.
 */
package com.dorlavex.transitbus.routes;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;
import com.dorlavex.transitbus.CLocal;
import com.dorlavex.transitbus.MyInterfaces;
import com.dorlavex.transitbus.utilities.Helper;
import com.dorlavex.core.utils.L;
import com.dorlavex.transitcore.R;

public class RoutesListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, RouteListAdapter.ImageButtonForMapTouchListener {

	private RouteListAdapter mCursorAdapter;
	/**
	 * A single shared instance, returned by newInstance on every call until it is destroyed.
	 */
	private static RoutesListFragment instance;
	private String title = "Routes";	
	private EditText filterEditText;
	AdView adView;
	MyInterfaces.OnSearchMenuItemSelectedListener searchMenuItemSelectedListener;
	MyInterfaces.OnShareMenuItemSelectedListener shareMenuItemSelectedListener;

	public RoutesListFragment() {
		super();
	}
	
	@Override
	public void onStop() {
		L.log();
		super.onStop();
	}
	
	@Override
	public void onStart() {
		L.log();
		super.onStart();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		L.log();
		super.onCreate(savedInstanceState);
		// getActivity is usable here because onAttach runs before onCreate.
		getActivity().getActionBar().setTitle(title);
		setHasOptionsMenu(true);		
		// The adapter starts with no cursor, and rows appear once the loader delivers. "title" is
		// also set by the adapter's bindView, which adds the font.
		mCursorAdapter = new RouteListAdapter(
			getActivity(),
			R.layout.route_list_view, null,
			new String[] { "title" },
			new int[] { R.id.route_text_view0 }, 
			0, this);
		setListAdapter(mCursorAdapter);
		// The loader lives in the activity's loader manager, so id 1 is scoped to the activity
		// while its callbacks come to this fragment.
		getActivity().getSupportLoaderManager().initLoader(1, null, this);
	}



	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		L.log();
		  // A result with no rows leaves the current cursor in place, so an empty load does not
		  // clear the list.
		  if (cursor.getCount() > 0) {
			  // The loader closes its own cursor, so the adapter gets it in a wrapper that the
			  // filter's and this change of cursor cannot close; a filtered cursor is closed here.
			  mCursorAdapter.changeCursor(new CursorWrapper(cursor) {
				  @Override
				  public void close() {
				  }
			  });
			  mCursorAdapter.notifyDataSetChanged();
		  }
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		L.log();
		// swapCursor detaches without closing, since the loader owns its cursor.
		mCursorAdapter.swapCursor(null);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		L.log();
		// "_id" is required: the adapter's bindView reads it for the map button, and
		// onListItemClick receives it as the row id.
		return new CursorLoader(
				this.getActivity(), CLocal.ContentUri.getRouteUri(getActivity()),
				new String[] {
					"_id",
					"title",
					}, null,
				null, "_id ASC");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		L.log();
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.routes_fragment_layout, container, false);
		
		// Outside the free version adView stays null, and pause, resume and destroy skip it.
		if (Helper.isFreeVersion(getActivity())) {
			adView = new AdView(this.getActivity());
			LinearLayout llContainer = (LinearLayout) v.findViewById(R.id.llAdViewContainer);
			llContainer.addView(adView);
			if (adView != null) {
				Helper.showAd(adView);
			}
		}
		filterEditText = (EditText)v.findViewById(R.id.editTextFilterRoutesListView);
		// The provider is set before the watcher, so every filter call queries through it; the
		// filter's changeCursor closes the previous cursor, which is a no-op for the loader's
		// wrapped one.
		mCursorAdapter.setFilterQueryProvider(filterQueryProvider);
		filterEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filtering runs asynchronously on each text change, and its result cursor
				// replaces the adapter's.
				mCursorAdapter.getFilter().filter(s);
			}
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		});
		return v;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		L.log();
		super.onListItemClick(l, v, position, id);
		Intent intent = new Intent(getActivity(), RouteDetailFragmentActivity.class);
		// id is the row's "_id" as a long, narrowed to int for the extra.
		intent.putExtra("routeId", (int)id);
		this.startActivity(intent);
	}
	
	public static Fragment newInstance(Bundle bundle) {
		L.log();
		// The bundle is applied only when a new instance is built; while one exists, later bundles
		// are ignored.
		if (RoutesListFragment.instance == null) {
			RoutesListFragment.instance = new RoutesListFragment();
			RoutesListFragment.instance.setArguments(bundle);
		}		
		return RoutesListFragment.instance;
	}
	
	@Override
	public void onPause() {
		L.log();
		if (adView != null) {
			adView.pause();
		}		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		L.log();
		super.onResume();
		if (adView != null) {
			adView.resume();
		}		
		// Restarting on every resume requeries the full list, and a load with rows replaces any
		// filtered or searched cursor.
		getActivity().getSupportLoaderManager().restartLoader(1, null, this);
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		// Cleared so the next newInstance builds a fresh fragment.
		instance = null;
		super.onDestroy();
	}
	
	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	L.log();
        super.onViewCreated(view, savedInstanceState);
    }
	
	@Override
	public void onAttach(Activity activity) {
		L.log();
		// A host that lacks either interface makes these casts throw ClassCastException.
		searchMenuItemSelectedListener = (MyInterfaces.OnSearchMenuItemSelectedListener) activity;
		shareMenuItemSelectedListener = (MyInterfaces.OnShareMenuItemSelectedListener) activity;
		super.onAttach(activity);
	}
	
	public void searchQuery(String query) {
		L.log();
		// A null projection returns every column; "query%" matches titles that start with the
		// query, so "10" finds "10 Express" but not "110".
		Cursor cursor = getActivity()
			.getContentResolver()
			.query(
				CLocal.ContentUri.getRouteUri(getActivity()), 
				null, 
				"title like ?", 
				new String[]{ query + "%" }, null);
		mCursorAdapter.changeCursor(cursor);
		mCursorAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void showRoutePath(int routeId) {
		// open the route path map activity for this route
		Intent intent = new Intent(getActivity(), RoutePathMapActivity.class);
		intent.putExtra("routeId", routeId);
		startActivity(intent);
	}
	
	private FilterQueryProvider filterQueryProvider = new FilterQueryProvider() {		
		@Override
		public Cursor runQuery(CharSequence constraint) {
            // The constraint is wrapped in % on both sides, so "10" matches "10 Express" and "110
            // Local".
            return getActivity().getContentResolver().
                query(CLocal.ContentUri.getRouteUri(getActivity()),
                		new String[] { "_id", "title"}, 
                		"title LIKE ?", 
                		new String[] { "%" + constraint + "%" }, 
                		"_id ASC");
		}
	};
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.routes_list, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True only for the search and share items; any other item returns false so other handlers
		// can take it.
		boolean handled = true;
		int id = item.getItemId();
		if (id == R.id.menu_item_search_route) {
			searchMenuItemSelectedListener.searchMenuItemClicked(item);
		} else if (id == R.id.menu_item_share) {
			shareMenuItemSelectedListener.shareMenuItemClicked(item);
		} else {
			handled = false;
		}
		return handled;
	}
}
