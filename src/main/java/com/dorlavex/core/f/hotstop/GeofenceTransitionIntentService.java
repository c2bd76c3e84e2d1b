/*
 * Handles geofencing events on the service's background worker thread and ignores an intent that
 * carries no event. Only an enter transition acts: it collects the request id of each triggering
 * geofence, in list order, and reuses the incoming intent to start AlarmActivity. That intent
 * carries those ids and this service's class name as extras.
 */
package com.dorlavex.core.f.hotstop;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorlavex.core.f.alarm.AlarmActivity;

import java.util.List;

public class GeofenceTransitionIntentService extends IntentService {
	private final String TAG = GeofenceTransitionIntentService.class.getName();
	public static final int REQUEST_CODE = 5215754;

	public GeofenceTransitionIntentService()
	{
		super("ReceiveTransitionsIntentService");
	}

	public GeofenceTransitionIntentService(String name)
	{
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

		if (geofencingEvent == null)
		{
			return;
		}

		if (geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER)
		{
			// Fill the intent with the IDs of the triggered geofences and hand it to AlarmActivity.
			List<Geofence> triggerList = geofencingEvent.getTriggeringGeofences();
			// The array is sized from the triggering list, so two geofences entered at once give a
			// two-element array of ids.
			String[] triggerIds = new String[triggerList.size()];
			for (int i = 0, len = triggerIds.length; i < len; i++)
			{
				triggerIds[i] = triggerList.get(i).getRequestId();
			}
			intent.putExtra("triggered_hotstop_ids", triggerIds);
			intent.setClass(getApplicationContext(), AlarmActivity.class);
			// A new task flag is needed because the activity is started from a service context
			// rather than from an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("from_class", TAG);
			startActivity(intent);
		}
	}
}
