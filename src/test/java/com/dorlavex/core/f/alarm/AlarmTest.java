/*
 * Drives one hotstop from storage to alarm under Robolectric. A hotstop for stop row 9 is added
 * through HotstopManager with a connected client. The test then fires the registered PendingIntent
 * by hand with an enter event, runs the resulting intent through GeofenceTransitionIntentService,
 * and builds the AlarmActivity that the service starts. The alarm must name the stop, vibrate,
 * play one MediaPlayer and leave no stored hotstops; its button must then stop both and finish the
 * screen. The media info, ring volume and create listener are all set before the activity is
 * built, so the player it makes is recorded.
 */
package com.dorlavex.core.f.alarm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.widget.TextView;

import com.dorlavex.brooklyn.R;
import com.dorlavex.core.AppTest;
import com.dorlavex.core.f.hotstop.GeofenceTransitionIntentService;
import com.dorlavex.core.f.hotstop.HotstopManager;
import com.dorlavex.core.models.Hotstop;
import com.dorlavex.core.utils.Helper;
import com.dorlavex.core.utils.SharedPreferenceHelper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: a stored hotstop's enter transition starts the service, which opens the alarm. */
public class AlarmTest extends AppTest {

    @Test
    public void enterTransitionOpensAlarmThatNamesTheStopRingsVibratesAndStops() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        // The geofence map lives on across tests in the same run, so it is emptied first and only
        // this test's registration is present.
        LocationServices.GeofencingApi.getGeofences().clear();
        GoogleApiClient client = new GoogleApiClient.Builder(app).addApi(LocationServices.API).build();
        client.connect();
        // The connection completes on the main looper; HotstopManagerTest shows that an add with
        // an unconnected client changes nothing, so this idle must come before addHotstop.
        shadowOf(getMainLooper()).idle();
        HotstopManager.getInstance().addHotstop(app, new Hotstop(Helper.getInstance().getStopObjectForRowId(9, app)), client);
        // Lets the add's posted work finish before storage is read back.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, SharedPreferenceHelper.getHotstops(app).size());

        // the device's part: it sends the PendingIntent registered with the geofences, filled in with the event
        PendingIntent registered = PendingIntent.getService(app, GeofenceTransitionIntentService.REQUEST_CODE,
                new Intent(app, GeofenceTransitionIntentService.class), PendingIntent.FLAG_NO_CREATE);
        // With FLAG_NO_CREATE the lookup returns null unless a matching PendingIntent already
        // exists, so a non-null result proves addHotstop registered one for this component and
        // request code.
        assertNotNull(registered);
        // The empty intent's extras are filled into the registered one, in the form
        // GeofencingEvent reads them; "1009" is the geofence id that stop row 9 gets, as
        // HotstopsTest also shows for Nostrand Av/Church Av.
        registered.send(app, 0, new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new String[]{"1009"}));
        // Robolectric records started services instead of running them, so the intent is taken
        // here and delivered by hand on the next line.
        Intent toService = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(GeofenceTransitionIntentService.class, toService).create().startCommand(0, 1);
        // Peeking leaves the recorded activity intent in place, so the next line can still take
        // it.
        idleUntil("the alarm screen", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        Intent toAlarm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), toAlarm.getComponent().getClassName());

        // the device has a notification sound, and its ringer volume is up
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Collects every MediaPlayer created from here on; the count of one below proves the alarm
        // made exactly one player.
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        // Built from the intent the service sent, so the alarm gets the same extras it would get
        // on a device.
        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, toAlarm).setup().get();
        // Lets the alarm's posted work run before the sound and vibration are checked.
        shadowOf(getMainLooper()).idle();
        assertEquals("Nostrand Av/Church Av", ((TextView) alarm.findViewById(R.id.hotstop_alarm_message)).getText().toString());
        Vibrator vibrator = (Vibrator) alarm.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        // The hotstop that fired is gone from storage once the alarm is showing.
        assertTrue(SharedPreferenceHelper.getHotstops(app).isEmpty());

        alarm.findViewById(R.id.hotstop_alarm_button).performClick();
        assertFalse(shadowOf(vibrator).isVibrating());
        // Any state other than STARTED passes, whether paused, stopped or released.
        assertFalse(shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.STARTED);
        assertTrue(alarm.isFinishing());
    }
}
