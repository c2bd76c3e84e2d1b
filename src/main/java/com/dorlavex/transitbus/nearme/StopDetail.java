/*
 * Shows one stop chosen by its local _id: its title and direction icon, a small fixed map centred
 * on it, a favourite checkbox and a list of upcoming arrivals. The id comes from the launching
 * intent, or after recreation from the state that onSaveInstanceState wrote. Each onResume reads
 * the stop from the stops content provider, draws the map and starts a PredictionsAsyncTask. That
 * task's pre- and post-execute callbacks show a progress dialog and then fill the list fragment,
 * and onPause dismisses the dialogs and cancels the task. The checkbox adds or deletes a
 * saved-items row keyed by the stop's tag.
 */
package com.dorlavex.transitbus.nearme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorlavex.transitbus.C;
import com.dorlavex.transitbus.CLocal;
import com.dorlavex.transitbus.models.Prediction;
import com.dorlavex.transitbus.routes.PredictionAdapter;
import com.dorlavex.transitbus.routes.PredictionsAsyncTask;
import com.dorlavex.transitbus.utilities.Helper;
import com.dorlavex.core.utils.L;
import com.dorlavex.transitcore.R;
import com.ralratra.transitbus.shared.UpcomingRidesListFragment;

import java.util.List;

/**
 * Receives the prediction task's callbacks, since this activity is passed to the task as its
 * listener.
 */
public class StopDetail extends FragmentActivity
implements PredictionsAsyncTask.OnTaskCompleted{
	private UpcomingRidesListFragment mListFragmentUpcomingRides;
	private TextView mTvStopTitle;
	private int mStopId;
	private AdView adView;
	/**
	 * The dialogs are kept as fields so onPause can dismiss them if they are still showing.
	 */
	private AlertDialog dialog;
	private ProgressDialog pd;
	/**
	 * Captured in onPrepareOptionsMenu. It stays null until the menu is prepared, and until then
	 * setShareIntent does nothing.
	 */
	private ShareActionProvider mShareActionProvider;
	/**
	 * Holds the latest task. A refresh replaces this reference, and onPause cancels the task held
	 * here.
	 */
	private PredictionsAsyncTask mPredictionTask;
	private CheckBox checkBoxIsStopFavorite;
	
	/**
	 * Compares the new checked state with the saved-items table, so a change that already matches
	 * the stored state writes nothing. This also turns the setChecked(true) in onCreate into a
	 * no-op.
	 */
	private CompoundButton.OnCheckedChangeListener checkBoxStopListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // Tag and title are read before the branch. Both are empty strings when the stop row
            // is missing.
            String[] stopinfo = getStopTagAndTitleForStopId(mStopId);

            if ((isChecked && isStopFavorite(mStopId))
                    || (!isChecked && !isStopFavorite(mStopId))) {
                // don't do anything if clicking on a checked checkbox or
                // unchecking an unchecked checkbox
            } else {
                String stopTag = stopinfo[0];
                String stopTitle = stopinfo[1];

                if (isChecked) {
                    // stop is not already favorited. add it to the savedItem Db
                    ContentValues cv = new ContentValues();
                    cv.put("saved_item_type", "stop");
                    cv.put("stop_tag", stopTag);
                    cv.put("title", stopTitle);
                    String where = "saved_item_type=?  AND stop_tag=?";
                    // The same where clause serves the update and, through updateCount, decides
                    // whether an insert is needed.
                    String[] selectionArgs = new String[] {"stop", stopTag};

                    // first try to update the values in case it exists
                    int updateCount = getContentResolver().update(
                            CLocal.ContentUri
                                    .getSavedItemsUri(getApplicationContext()),
                            cv, where, selectionArgs);

                    // then insert the values
                    if (updateCount == 0) {
                        // An insert happens only when no row was updated, which avoids a second
                        // row for a tag that already has one.
                        getContentResolver().insert(
                                CLocal.ContentUri
                                        .getSavedItemsUri(getApplicationContext()),
                                cv);
                    }
                } else {
                    // stop is already favorited. remove it from the savedItem Db
                    getContentResolver()
                            .delete(CLocal.ContentUri
                                            .getSavedItemsUri(getApplicationContext()),
                                    "saved_item_type=? and stop_tag=?",
                                    new String[] {
                                            "stop", stopTag
                                    });
                }
            }
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		L.log();
		Intent intentStopDetail = getIntent();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stop_detail);
        
		// Saved state takes priority over the intent extras, so a recreated activity keeps the
		// stop it was showing.
		Bundle bundle = new Bundle(); 
		
		if (savedInstanceState != null){
			bundle = savedInstanceState;
		} else {
			bundle = intentStopDetail.getExtras();
		}
		
        //load AdView
		if (Helper.isFreeVersion(getApplicationContext())){
			adView = new AdView(this);
	        LinearLayout llContainer = (LinearLayout) findViewById(R.id.llAdViewContainer);
	        llContainer.addView(adView);
	        if (adView != null){
				Helper.showAd(adView);
			}
		}
		
        //get stopId from extra
        mStopId = bundle.getInt("stopId");
        //get handle to controls
		mTvStopTitle = (TextView) findViewById(R.id.stop_detail_stop_title);
		// The listener is attached before the initial check, so setChecked runs it. The listener
		// finds the stop already favourite and writes nothing.
		checkBoxIsStopFavorite = (CheckBox) findViewById(R.id.checkbox_star_stop_detail);
		checkBoxIsStopFavorite.setOnCheckedChangeListener(checkBoxStopListener);
		if (isStopFavorite(mStopId)) {
            checkBoxIsStopFavorite.setChecked(true);
        }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// keep the stopId so onCreate can read it back from the saved state
		outState.putInt("stopId", mStopId);
	}
	    
	/**
	 * Matches the four compass names regardless of case. Anything else, including the empty string
	 * onResume keeps when no stop row is found, gives 0.
	 */
	private int getImageResourceForDirectionName(String dirName){
        if (dirName.equalsIgnoreCase("north")){
        	return R.drawable.ic_north;
        } else if (dirName.equalsIgnoreCase("south")){
        	return R.drawable.ic_south;
        } else if (dirName.equalsIgnoreCase("east")){
        	return R.drawable.ic_east;
        } else if (dirName.equalsIgnoreCase("west")){
        	return R.drawable.ic_west;
        } else {
        	// Passing 0 to setCompoundDrawablesWithIntrinsicBounds means no drawable, so the title
        	// shows without an icon.
        	return 0;
        }
	}
	
	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
	
	/**
	 * Rebuilds the screen on every resume and starts a new prediction task, so returning to the
	 * screen fetches arrivals again.
	 */
	@Override
	protected void onResume() {
        String stopTitle = "";
        double lat = 0;
        double lon = 0;
        String dirName = "";
        L.log();
        // Queries by content URI with the _id appended. If no row comes back, the defaults stay:
        // an empty title and a map centred on 0,0.
        Cursor c = getContentResolver().query(ContentUris.withAppendedId(CLocal.ContentUri.getStopUri(getApplicationContext()), mStopId), 
        		new String[]{"title", "lat", "lon", "directionName"}, null, null, null);
        if (c.getCount() > 0){
        	c.moveToFirst();
        	stopTitle = c.getString(c.getColumnIndex("title"));
        	lat = c.getDouble(c.getColumnIndex("lat"));
        	lon = c.getDouble(c.getColumnIndex("lon"));
        	dirName = c.getString(c.getColumnIndex("directionName"));
        }
        c.close();
        mTvStopTitle.setText(stopTitle);
        getActionBar().setTitle(stopTitle);
        //get the direction icon.
        int resId = getImageResourceForDirectionName(dirName);
        mTvStopTitle.setCompoundDrawablesWithIntrinsicBounds(0,0,resId,0);

		mTvStopTitle.setTypeface(C.Font.getTypeface(getApplicationContext(), "fonts/Roboto-Light.ttf"));
		
		SupportMapFragment fragmentMapStop = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment_stop_detail);
		GoogleMap stopMap = fragmentMapStop.getMap();
		LatLng latLng = new LatLng(lat, lon);
		UiSettings mapSetting = stopMap.getUiSettings();
		mapSetting.setRotateGesturesEnabled(false);
		mapSetting.setCompassEnabled(true);
		mapSetting.setTiltGesturesEnabled(false);
		mapSetting.setZoomGesturesEnabled(false);
		stopMap.getUiSettings().setRotateGesturesEnabled(false);
		// Zoom 14, with zoom, tilt and rotate gestures off, keeps the view fixed around the stop.
		stopMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
		stopMap.addMarker(new MarkerOptions().position(latLng));
		
		mListFragmentUpcomingRides = (UpcomingRidesListFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentUpcomingRides);
		
		// Runs the task for this stop id. Its callbacks below show a progress dialog and then fill
		// the list.
		mPredictionTask = new PredictionsAsyncTask(this, this);
        mPredictionTask.execute(mStopId);
	    
		super.onResume();
		if (adView != null){
			adView.resume();
		}
	}
	
	/**
	 * Returns {tag, title}, read by column position in the projection. Both stay empty strings
	 * when the stop is absent.
	 */
	private String[] getStopTagAndTitleForStopId(int stopId) {
        L.log();
        String[] stopInfo = new String[] {
                "", ""
        };
        Cursor c = getContentResolver()
                .query(ContentUris.withAppendedId(
                        CLocal.ContentUri.getStopUri(getApplicationContext()),
                        stopId),
                        new String[] {
                                "tag", "title"
                        }, null, null, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            stopInfo[0] = c.getString(0);
            stopInfo[1] = c.getString(1);
        }
        c.close();
        return stopInfo;
    }
	
	private void setShareIntent(Intent shareIntent) {
    	L.log();
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }
        
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 // Handle item selection
		boolean result = true;
		int itemId = item.getItemId();
        if (itemId == R.id.menu_item_refresh) {
            mPredictionTask = new PredictionsAsyncTask(this, this);
            mPredictionTask.execute(mStopId);
        } else if (itemId == R.id.menu_item_share) {
            // Builds a plain-text share message from the agency name and the app's store link,
            // then gives it to the share action provider.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            String extratext = "Get real-time arrival times. ";
            String msg = "Free android app for " + getResources().getString(R.string.settings_default_agency_value_readable) + ".";
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, msg);
            shareIntent.putExtra(Intent.EXTRA_TEXT, msg + extratext + " http://play.google.com/store/apps/details?id=" + this.getPackageName());
            setShareIntent(shareIntent);
        }
        return result;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Shows refresh and share, hides route search, and keeps the share provider for
		// setShareIntent.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem menuItem = menu.getItem(i);
			int itemId = menuItem.getItemId();
			
			if (itemId == R.id.menu_item_refresh) {
				menuItem.setVisible(true);
			} else if (itemId == R.id.menu_item_search_route) {
				menuItem.setVisible(false);
			} else if (itemId == R.id.menu_item_share) {
				menuItem.setVisible(true);
				// keep the share action provider of the share item
				mShareActionProvider = (ShareActionProvider)menuItem.getActionProvider(); 
			}
		}
    	return super.onPrepareOptionsMenu(menu);
	}
	
	
    /**
     * Runs two queries. It first finds the stop's tag by _id, then looks for saved-items rows of
     * type stop with that tag. Any matching row means the stop is a favourite.
     */
    public boolean isStopFavorite(int stopId){
    	Uri stopUri = ContentUris.withAppendedId(CLocal.ContentUri.getStopUri(getApplicationContext()), stopId);
    	
    	String stopTag = null;
    	
    	Cursor c = getContentResolver().query(stopUri, new String[]{"tag"}, null, null, null);
    	
    	if (c.getCount() > 0){
    		c.moveToFirst();
    		stopTag = c.getString(0);
    	}
    	c.close();
    	
		Cursor cc = getContentResolver().query(CLocal.ContentUri.getSavedItemsUri(getApplicationContext()), 
			new String[]{"_id"},
			"saved_item_type=? AND stop_tag = ?" , new String[]{"stop", stopTag}, null);
    	
    	boolean isStopFavorite = false;
    	
    	if (cc.getCount() > 0) {
    		isStopFavorite = true;
    	}
    	cc.close();
    	
    	return isStopFavorite;
    }
	 
   @Override
	public boolean onCreateOptionsMenu(final Menu menu) {
        L.log();
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.stop_detail, menu);
        return true;
    }

	@Override
	public void onPredictionTaskPreExecute() {
		L.log();
		// A new dialog is made on every run. The field points at the latest one, which
		// post-execute and onPause dismiss.
		pd = new ProgressDialog(this);
		pd.setTitle("Please wait");
		pd.setMessage("Contacting server for bus information");
		pd.setIndeterminate(true);
		pd.show();
	}
	@Override
	public void onPredictionTaskPostExecute(List<Prediction> predictions) {
		
		// An empty list shows a notice and still replaces the adapter, which clears earlier rows.
		pd.dismiss();
		if (predictions.size() == 0) {
			 dialog = new AlertDialog.Builder(this)
			 .setTitle("Schedules Unavailable")
  			.setMessage("The schedule information is currently unavailable. Try again later.").create();
	                        dialog.show();
	        }
		PredictionAdapter newAdapter = new PredictionAdapter(this, R.layout.prediction_listview_item, predictions);
		mListFragmentUpcomingRides.setListAdapter(newAdapter);
		newAdapter.notifyDataSetChanged();
	}
    
    @Override
    protected void onPause() {
    	// Showing dialogs are dismissed here so they are not left attached to a window that is
    	// going away, and the running task is cancelled; onResume starts a new one.
    	if (dialog != null && dialog.isShowing()){
    		dialog.dismiss();
    	}
    	if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
    	if (mPredictionTask != null) {
    		// cancel(true) also allows the running background work to be interrupted.
    		mPredictionTask.cancel(true);
    	}
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }
}
