/*
 * Lists the saved favorite routes and stops from a content provider through a cursor loader, and
 * shows an empty view while there are no rows. Tapping a row turns its stored tags into numeric
 * ids and opens the route or stop detail screen. A long press offers rename or delete; either one
 * writes to the provider and then restarts the same loader so the list reloads. The share menu
 * item is passed to the host activity, and refresh restarts the loader. In the free version an ad
 * view is added, and it is paused, resumed and destroyed along with the fragment.
 */
package com.dorlavex.transitbus.favorites;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.dorlavex.transitbus.C;
import com.dorlavex.transitbus.CLocal;
import com.dorlavex.transitbus.MyInterfaces;
import com.dorlavex.transitbus.models.SavedItem;
import com.dorlavex.transitbus.nearme.StopDetail;
import com.dorlavex.transitbus.routes.RouteDetailFragmentActivity;
import com.dorlavex.transitbus.utilities.Helper;
import com.dorlavex.core.utils.L;
import com.dorlavex.transitcore.R;

public class FavoritesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	FavoritesBaseAdapter adapter;
	ListView listView;
	AdView adView;
	String title = "Favorites";
	/**
	 * The same id is passed to initLoader and restartLoader and matched in onCreateLoader, so all
	 * of them must use this constant.
	 */
	final int SAVEDITEMS_LOADERID = 65465;
	
	public FavoritesFragment(){
	}
	
	// Need to do this to communicate back with activity.
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement this listener interface, or this cast throws
		// ClassCastException when the fragment attaches.
		shareMenuItemSelectedListener = (MyInterfaces.OnShareMenuItemSelectedListener) activity;
	}
	
	private MyInterfaces.OnShareMenuItemSelectedListener shareMenuItemSelectedListener;

	// Menu
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater ){
		// This is only called because onCreate calls setHasOptionsMenu(true).
		inflater.inflate(R.menu.favorites, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for share and refresh and false for any other item, so other handlers still
		// receive unknown items.
		boolean consumed = false;
		
		int itemId = item.getItemId();
		if (itemId == R.id.menu_item_share) {
			if (shareMenuItemSelectedListener != null && item != null)
				shareMenuItemSelectedListener.shareMenuItemClicked(item);
			
			consumed = true;
		} else if (itemId == R.id.menu_item_refresh) {
			// Restarting drops the current cursor and queries again, and onLoadFinished then
			// builds a fresh adapter.
			getLoaderManager().restartLoader(SAVEDITEMS_LOADERID, null, this);
			
			consumed = true;
		}
		
		return consumed;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// The ad view exists only in the free version, so each lifecycle forward checks for null
		// first.
		if (adView != null)
			adView.resume();
	}
	
	@Override
	public void onPause(){
		if (adView != null)
			adView.pause();
		
		super.onPause();
	}
	
	@Override
	public void onDestroy(){
		if (adView != null)
			adView.destroy();
		
		super.onDestroy();
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
            SavedItem savedItem = adapter.getItem(position);

			// helper method for getting the routeId and all that
			if (savedItem.itemType.equals("route")){
				Intent intentRoute = new Intent();
				
				// The saved item keeps text tags, but the detail screen takes numeric ids, so each
				// tag is looked up through Helper.
				int routeId = Helper.getIdForRouteTag(savedItem.routeTag, getActivity());
				int directionId = Helper.getIdForDirectionTag(savedItem.directionTag, getActivity());
				int stopId = Helper.getIdForStopTag(savedItem.stopTag, getActivity());

				intentRoute.putExtra("routeId", routeId);
				intentRoute.putExtra("directionId", directionId);
				intentRoute.putExtra("stopId", stopId);
				intentRoute.setClass(getActivity(), RouteDetailFragmentActivity.class);
				startActivity(intentRoute);
			}
			else if (savedItem.itemType.equals("stop")){
				Intent intentStop = new Intent();
				
				// Helper method to get stopid
				int stopId = Helper.getIdForStopTag(savedItem.stopTag, getActivity());
				
				intentStop.putExtra("stopId", stopId);
				intentStop.setClass(getActivity(), StopDetail.class);
				startActivity(intentStop);

			}
		}
	};
	
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The row id the adapter reports for this position is used as the saved item's _id in
			// the update and delete selections.
			final int itemId = (int)id;
			
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
			final String[] optionItems = {"Rename", "Delete"};
			DialogInterface.OnClickListener favoriteOptionsAlertListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the index into optionItems, so 0 is Rename and 1 is Delete.
					switch (which){
					case 0:
						// Rename
						// Get user's input for the custom name
						LayoutInflater inflater = getActivity().getLayoutInflater();
						// The view is final so the nested rename listener can read its EditText
						// after the user confirms.
						final View view = inflater.inflate(R.layout.favorites_rename, null, false);
						
						DialogInterface.OnClickListener renameListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(which == DialogInterface.BUTTON_POSITIVE){
									EditText editRename = ((EditText)view
											.findViewById(R.id.favorites_edittext_rename));
									
									// Can also use trim()
									String newName = editRename.getText().toString(); 
									
									// Empty input leaves the title unchanged; text made only of
									// spaces is stored as typed.
									if (!newName.isEmpty()){
										ContentValues values = new ContentValues();
										values.put(SavedItem.K_TITLE, newName);
										
										// The selection is built by concatenation, so itemId 7
										// gives "_id=7" with no selection arguments.
										getActivity().getContentResolver().update(
												CLocal.ContentUri.getSavedItemsUri(getActivity()),
												values,
												SavedItem.K_ID + "=" + itemId,
												null);
										
										adapter.notifyDataSetChanged();
										// Restarting the loader is what brings the new title onto
										// the screen; notifying the current adapter only redraws
										// the data it already holds.
										getLoaderManager().restartLoader(SAVEDITEMS_LOADERID, null, FavoritesFragment.this);
										L.log("rename to " + newName);
									}
								}
							}
						};
						
						// Create a dialog to get the user's input for the custom name
						AlertDialog.Builder renameDialogBuilder = new AlertDialog.Builder(getActivity())
							.setTitle("Rename to")
							.setView(view)
							.setPositiveButton("Rename", renameListener);
						
						renameDialogBuilder.create().show();
						
						break;
					case 1:
						// Delete
						DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancel shares this listener, but BUTTON_NEGATIVE matches no
								// case, so the dialog just closes.
								switch(which){
								case DialogInterface.BUTTON_POSITIVE:
									getActivity().getContentResolver().delete(
											CLocal.ContentUri.getSavedItemsUri(getActivity()),
											SavedItem.K_ID + "=" + itemId,
											null);
									getLoaderManager().restartLoader(SAVEDITEMS_LOADERID, null, FavoritesFragment.this);
									break;
								}
							}
						};
						
						// Creates a Dialog to confirm the delete
						AlertDialog.Builder deleteDialogBuilder = new AlertDialog.Builder(getActivity())
							.setTitle("Confirm Delete")
							.setMessage("Are you sure you want to delete this item?")
							.setPositiveButton("Delete", deleteListener)
							.setNegativeButton("Cancel", deleteListener);
											
						deleteDialogBuilder.create().show();
						
						break;
					}
				}
			};
			
			alertBuilder.setTitle("Options")
				.setIcon(R.drawable.ic_launcher)
				.setItems(optionItems, favoriteOptionsAlertListener)
				.create();
				
			alertBuilder.show();

			// Returning true consumes the long press, so no normal item click follows it.
			return true;
		}
	};
	
	/**
	 * Fragment Callbacks
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.favorites_fragment_layout, container, false);

		// Allow the list items to not have focus
		listView = (ListView)view.findViewById(R.id.favorites_list_view);
		// Keeping rows unfocusable lets taps reach the list's click and long-click listeners.
		listView.setItemsCanFocus(false);
		
		TextView tvEmpty = (TextView)view.findViewById(R.id.empty);
		tvEmpty.setTypeface(C.Font.getTypeface(getActivity(), "fonts/Roboto-Light.ttf"));
		listView.setEmptyView(tvEmpty);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);				

		// initLoader reuses an existing loader with this id, or creates one through
		// onCreateLoader.
		getLoaderManager().initLoader(SAVEDITEMS_LOADERID, null, this);

		// Cursor not needed here
		adapter = new FavoritesBaseAdapter(getActivity(), null);
		// The adapter starts with no cursor, so the empty view shows until the first load
		// finishes.
		listView.setAdapter(adapter);
		
		// Add ads
		if (Helper.isFreeVersion(getActivity())){
			adView = new AdView(getActivity());
			// The ad is added into a container from the layout only in the free version, so adView
			// stays null otherwise.
			LinearLayout llContainer = (LinearLayout)view.findViewById(R.id.llAdViewContainer);
			llContainer.addView(adView);
			if (adView != null)
				Helper.showAd(adView);
		}
		
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The title comes from the activity's action bar, so a host without an action bar would
		// make this call fail.
		getActivity().getActionBar().setTitle(title);
		
	}

	/**
	 * LoaderManager.LoaderCallbacks
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;

        switch (id){
        case SAVEDITEMS_LOADERID:
            // Asks for every saved item with these six columns, with no selection and no sort
            // order.
            cursorLoader = new CursorLoader(
                getActivity(),
                CLocal.ContentUri.getSavedItemsUri(getActivity()),
                new String[]{SavedItem.K_ID, SavedItem.K_TITLE, SavedItem.K_SAVED_ITEM_TYPE,
                        SavedItem.K_ROUTE_TAG, SavedItem.K_DIRECTION_TAG, SavedItem.K_STOP_TAG},
                null, null, null);
            break;
        }

        // Any id other than the saved-items one returns null.
        return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Each finished load replaces the adapter with a new one around the new cursor, and the
		// new adapter is set on the list.
		adapter = new FavoritesBaseAdapter(getActivity(), cursor);
		adapter.notifyDataSetChanged();
		
		listView.setAdapter(adapter);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
			// Dropping the cursor stops the adapter from using the one the loader is about to
			// release.
			adapter.swapCursor(null);
	}

}
