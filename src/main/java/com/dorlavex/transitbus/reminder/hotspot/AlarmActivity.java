/*
 * Full-screen alarm for stops whose geofences fired: it lists the triggered ids, wakes and unlocks
 * the screen, and vibrates and rings until the user taps the button. onCreate reads the ids and
 * wires the button. Each onResume registers vibrateReceiver and then broadcasts to it, so
 * startAlarm runs through that receiver. onPause stops sound and vibration, unregisters the
 * receiver and deletes the triggered geofences from both the remover and the store.
 */
package com.dorlavex.transitbus.reminder.hotspot;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.dorlavex.transitbus.C;
import com.dorlavex.transitbus.utilities.Helper;
import com.dorlavex.core.utils.L;
import com.dorlavex.transitcore.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlarmActivity extends Activity {
    /**
     * Vibration timings in milliseconds, alternating off and on and starting with an off delay;
     * startAlarm builds it.
     */
    long[] pattern;
    private TextView txtViewMsg;
    private Button btnAwake;
    private Vibrator vibe;
    private Ringtone ringTone;

    private AudioManager aManager;
    private List<String> geofenceIds;
    private GeofenceRemover remover;
    private SimpleGeofenceStore store;
    /**
     * Triggered ids from the launching intent; onPause reads them, so onCreate must set them
     * first.
     */
    private String[] ids;
    AdView adView;

    private void unlockScreen() {

        L.log();

        Window window = getWindow();
        // These window flags let the alarm show above the lock screen and switch the display on.
        // onResume calls this, so they are applied each time the activity comes forward.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        L.log();

        setContentView(R.layout.activity_alarm);

        Bundle b = getIntent().getExtras();

        // Add the ad.
        if (Helper.isFreeVersion(getApplicationContext())) {
            adView = new AdView(this);
            LinearLayout container = (LinearLayout) findViewById(R.id.llAdViewContainer);
            container.addView(adView);
            if(adView != null){
                Helper.showAd(adView);
            }

        }

        // The launching intent must carry extras holding this string array; it is read without a
        // null check.
        ids = b.getStringArray("triggered_hotstop_ids");

        StringBuffer msg = new StringBuffer();

        // Joins the ids with commas and no spaces, e.g. {"12", "47"} becomes "12,47"; an empty
        // array leaves the message blank.
        boolean isFirst = true;
        for (String id : ids) {
            if (isFirst) {
                msg.append(id);
                isFirst = false;
            } else {
                msg.append("," + id);
            }
        }

        txtViewMsg = (TextView) findViewById(R.id.hotstop_alarm_message);
        txtViewMsg.setText(msg);
        txtViewMsg.setTypeface(
                C.Font.getTypeface(getApplicationContext(), "fonts/Roboto-Light.ttf"));

        btnAwake = (Button) findViewById(R.id.hotstop_alarm_button);
        btnAwake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //stop all alerts.
                if (vibe != null)
                    vibe.cancel();

                if (ringTone != null && ringTone.isPlaying())
                    ringTone.stop();

                // Leaving the activity runs onPause, which is where the geofences are removed.
                finish(); // will call onPause
            }
        });

        remover = new GeofenceRemover(getApplicationContext());
        store = new SimpleGeofenceStore(getApplicationContext());


    }



    private void startAlarm() {

        // Vibrate
        vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        pattern = new long[]{300, 200, 300, 300, 200, 300, 200, 300, 300, 200, 300};
        // Repeat
        int repeat = 5;
        // The repeat argument is an index into pattern: after one full pass the vibration loops
        // from index 5 onward until cancel is called in the button handler or in onPause.
        vibe.vibrate(pattern, repeat);

        aManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // With a wired headset plugged in, the default ringtone is used instead of the default
        // notification sound.
        if (aManager.isWiredHeadsetOn()) {
            ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        }

        ringTone = RingtoneManager.getRingtone(this, ringtoneUri);

        ringTone.play();
    }

    @Override
    protected void onResume() {

        L.log();

        super.onResume();

        unlockScreen();

        //Activity發送broadcast給Receiver來啟動鬧鐘。
        IntentFilter broadcastFilter = new IntentFilter("alarm_activity_started");
        // The receiver is registered before the broadcast below is sent, so it is already
        // listening when the action arrives; onPause unregisters it.
        this.registerReceiver(vibrateReceiver, broadcastFilter);

        Intent broadcast = new Intent();
        broadcast.setAction("alarm_activity_started");
        this.sendBroadcast(broadcast);

        if(adView != null){
            adView.resume();
        }

    }

    @Override
    protected void onPause() {

        geofenceIds = new ArrayList<String>();
        Collections.addAll(geofenceIds, ids);
        // This runs on every pause, not only after the button, so the triggered geofences are
        // removed whenever the activity leaves the foreground.
        remover.removeGeofencesById(geofenceIds);
        for (String id : ids) {
            store.clearGeofence(id);
        }

        if (vibe != null)
            vibe.cancel();

        if (ringTone != null && ringTone.isPlaying()) {
            ringTone.stop();
        }

        if(adView != null){
            adView.pause();
        }

        // Pairs with the registration in onResume, so each pause undoes exactly one resume.
        unregisterReceiver(vibrateReceiver);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if(adView != null){
            adView.destroy();
        }
        super.onDestroy();
    }

    public BroadcastReceiver vibrateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this action starts the alarm, so each resume that sends it starts vibration and
            // sound again.
            if (intent.getAction().equals("alarm_activity_started")) {
                startAlarm();
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.alarm, menu);
        // Returning false keeps the inflated menu from being shown.
        return false;
    }

}
