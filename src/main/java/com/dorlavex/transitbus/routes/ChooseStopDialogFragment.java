/*
 * Shows the stops of one direction in a dialog and narrows them by title as the user types.
 * newInstance puts the direction into the arguments. onAttach reads it back, takes the selector
 * that was passed in or else the host activity, and runs the first query. onCreateView then builds
 * the search box, the list and an adapter over that cursor. Each text change re-queries through
 * filterQueryProvider, which replaces the shared cursor field. Tapping a row hands the row's _id
 * to the selector and closes the dialog.
 */
package com.dorlavex.transitbus.routes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.dorlavex.transitbus.C;
import com.dorlavex.transitbus.CLocal;
import com.dorlavex.core.utils.L;
import com.dorlavex.transitcore.R;

/**
 * Silences the lint check that flags a fragment with a constructor taking arguments.
 */
@SuppressLint("ValidFragment")
public class ChooseStopDialogFragment extends DialogFragment {

	/**
	 * Stays 0 until onAttach loads the value saved in the arguments.
	 */
	private int directionId = 0;
	/**
	 * Holds the result of onAttach's query until the first filter run, after which it holds the
	 * latest filter result.
	 */
	private Cursor cursor;
	private SimpleCursorAdapter stopsSimpleCursorAdapter;
	private EditText editTextFilterStops;
	private ListView stopsListView;

	/**
	 * Receives the chosen stop's row id. After the system recreates the fragment it is null until
	 * onAttach casts the host activity.
	 */
	private StopSelector stopSelector;

	/**
	 * The system needs this constructor to recreate the fragment.
	 */
	public ChooseStopDialogFragment() {
		
	}
	/**
	 * Only newInstance calls this. The public no-arg constructor, which the system uses to
	 * recreate the fragment, leaves both to onAttach: the direction from the arguments, the
	 * selector from the host activity.
	 */
	private ChooseStopDialogFragment(int directionId,
			StopSelector stopSelector) {
		L.log();
		this.directionId = directionId;
		this.stopSelector = stopSelector;
	}

	/**
	 * Only the direction goes into the arguments, so only it survives recreation. The selector
	 * lives in the field alone.
	 */
	public static ChooseStopDialogFragment newInstance(int directionIdArg, StopSelector stopSelector) {
		L.log();
		ChooseStopDialogFragment fragment = new ChooseStopDialogFragment(directionIdArg, stopSelector);

		Bundle args = new Bundle();
		args.putInt("directionId", directionIdArg);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		L.log();

		// The arguments must have been set, as newInstance does. Without them getArguments()
		// returns null and this line throws.
		directionId = getArguments().getInt("directionId");
		if (stopSelector == null) {
			// A host activity that does not implement StopSelector makes this cast throw
			// ClassCastException.
			stopSelector = (StopSelector) activity;
		}
		Uri stopUri = CLocal.ContentUri.getStopUri(directionId, getActivity());

		// There is no selection, so every stop of the direction is listed. _id is included because
		// SimpleCursorAdapter requires it, and it becomes the id passed to onItemClick.
		cursor = activity.getContentResolver().query(stopUri, new String[] {
						"Stops._id",
						"Stops.title",
						"Stops.stopId",
						"Stops.lat", 
						"Stops.lon" }, 
						null, null, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		L.log();
		View view = inflater.inflate(
				R.layout.choose_stop_dialog_fragment, container);

		// setup search bar
		editTextFilterStops = (EditText) view
				.findViewById(R.id.editTextFilterStops);
		editTextFilterStops.setTypeface(C.Font.getTypeface(getActivity(), "fonts/Roboto-Light.ttf"));
		editTextFilterStops.addTextChangedListener(textWatcher);

		// setup stop list with a simplecursoradapter
		stopsListView = (ListView) view.findViewById(R.id.stopsListView);
		// Binds the title and stopId columns to the two row text views. Flags 0 turns off
		// automatic requery.
		stopsSimpleCursorAdapter = new SimpleCursorAdapter(getActivity(),
				R.layout.choose_stop_listview_row_layout, cursor, new String[] {
						"title",
						"stopId"}, new int[] {
						R.id.textViewStopTitle, R.id.textViewStopId }, 0);

		// The adapter's filter calls this provider and swaps the cursor it returns into the
		// adapter.
		stopsSimpleCursorAdapter.setFilterQueryProvider(filterQueryProvider);
		
		// inflate the header view and add it. this has to be done before setting the adapter!
		View viewHeader = inflater.inflate(R.layout.choose_stop_listview_header_layout, null);
		// false makes the header unselectable. Rows below it shift by one position, but the click
		// handler uses the id, so this does not matter.
		stopsListView.addHeaderView(viewHeader, null, false);
		stopsListView.setAdapter(stopsSimpleCursorAdapter);
		stopsListView.setOnItemClickListener(stopListViewItemClickListener);

		getDialog().setTitle("Choose Stop");
		return view;
	}

	private AdapterView.OnItemClickListener stopListViewItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// id is the stop's _id column. The header is not clickable, so it never reaches this
			// call.
			stopSelector.setStop(id);
			dismiss();
		}
	};

	private FilterQueryProvider filterQueryProvider = new FilterQueryProvider() {
		@Override
		public Cursor runQuery(CharSequence constraint) {
			// Filter runs this on a worker thread, and every call re-reads the direction's stop
			// URI.
			Uri stopUri = CLocal.ContentUri.getStopUri(directionId, getActivity());

			// The constraint is wrapped in %, so typing "main" matches any title that contains
			// "main". An empty box gives "%%", which matches every non-null title.
			cursor = getActivity().getContentResolver().query(stopUri,
					new String[] { 
							"Stops._id", 
							"Stops.title",
							"Stops.stopId", 
							"Stops.lat", 
							"Stops.lon" }, 
					"Stops.title LIKE ?", new String[] { "%" + constraint + "%" }, null);
			return cursor;
		}
	};

	private TextWatcher textWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Each keystroke starts a new asynchronous filter pass.
			stopsSimpleCursorAdapter.getFilter().filter(s);
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Implemented by the host activity or passed to newInstance.
	 */
	public interface StopSelector {
		public void setStop(long stopId);
	}
}
