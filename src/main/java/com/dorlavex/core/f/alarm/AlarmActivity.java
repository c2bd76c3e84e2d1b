/*
 * Shows a full-screen alarm for triggered hotstops, whose stop tags arrive in the intent extra
 * "triggered_hotstop_ids". It displays their titles and wakes the screen over the keyguard.
 * Starting the alarm goes through a self-broadcast: onResume registers vibrateReceiver, then sends
 * "alarm_activity_started", and the receiver calls startAlarm to vibrate and ring. onResume also
 * deletes those hotstops from shared preferences. The awake button or onPause stops the vibration
 * and sound, and onPause also unregisters the receiver.
 */
package com.dorlavex.core.f.alarm;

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
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorlavex.core.BaseActivity;
import com.dorlavex.core.R;
import com.dorlavex.core.f.shared.TagListener;
import com.dorlavex.core.models.Hotstop;
import com.dorlavex.core.models.Stop;
import com.dorlavex.core.utils.Helper;
import com.dorlavex.core.utils.L;
import com.dorlavex.core.utils.SharedPreferenceHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlarmActivity extends BaseActivity implements TagListener {

    private final String TAG = AlarmActivity.class.getName();
    private Vibrator vibe;
    /**
     * Filled in onCreate and read again in onResume, which always runs after onCreate.
     */
    private String[] triggered_hotstop_ids;
    private Ringtone ringTone;

    /**
     * These flags let the window show over the lock screen, dismiss the keyguard and turn the
     * display on; they are applied again on each resume.
     */
    private void unlockScreen() {
        L.log();
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.log();

        initAdView((ViewGroup) findViewById(R.id.llAdViewContainer));

        Bundle extras = getIntent().getExtras();
        // The extras and this array are used without a null check, so the intent must carry them.
        triggered_hotstop_ids = extras.getStringArray("triggered_hotstop_ids");
        L.log("triggered_hotstop_ids: " + Arrays.toString(triggered_hotstop_ids));
        StringBuffer msg = new StringBuffer();
        boolean first = true;
        // The first flag keeps a comma off the front. Stops titled "Main St" and "Elm" give "Main
        // St,Elm".
        for (String id : triggered_hotstop_ids) {
            Stop stop = Helper.getInstance().getStopObjectForStopTag(id, getApplicationContext());
            if (first) {
                msg.append(stop.title);
                first = false;
            } else {
                msg.append(",").append(stop.title);
            }
        }

        TextView txtViewMsg = (TextView) findViewById(R.id.hotstop_alarm_message);
        txtViewMsg.setText(msg);

        AppCompatButton btnAwake = (AppCompatButton) findViewById(R.id.hotstop_alarm_button);
        btnAwake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null until the broadcast has reached startAlarm.
                if (vibe != null) {
                    vibe.cancel();
                }
                if (ringTone != null && ringTone.isPlaying()) {
                    ringTone.stop();
                }
                finish();
            }
        });
    }


    private void startAlarm() {
        // Kept in a field so that the button and onPause can cancel it.
        vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        long[] pattern = {300, 200, 300, 300, 200, 300, 200, 300, 300, 200, 300};
        // The pattern alternates off and on durations in milliseconds, starting with an off delay.
        // Repeat index 5 plays the whole pattern once, then loops from index 5 until cancel is
        // called.
        vibe.vibrate(pattern, 5);
        Uri notificationSound;
        AudioManager aManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Unmutes the music stream before the sound is chosen and played.
        aManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // With a wired headset plugged in, the default ringtone is used instead of the
        // notification sound.
        if (aManager.isWiredHeadsetOn()) {
            notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }
        ringTone = RingtoneManager.getRingtone(this, notificationSound);
        ringTone.play();
    }


    @Override
    protected void onResume() {
        L.log();
        super.onResume();
        unlockScreen();
        // The receiver is registered before the broadcast is sent so that it is in place to catch
        // it. startAlarm then runs later in onReceive, not inside onResume.
        IntentFilter filter = new IntentFilter("alarm_activity_started");
        registerReceiver(vibrateReceiver, filter);
        Intent intent = new Intent();
        intent.setAction("alarm_activity_started");
        sendBroadcast(intent);
        try {
            // A storage failure is only printed; the alarm still runs.
            removeTriggeredGeofenceFromStorage();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds a Hotstop from each triggered stop tag so that shared preferences can match and
     * delete them. Each tag must resolve to a stop.
     */
    private void removeTriggeredGeofenceFromStorage() throws IOException {
        List<Hotstop> hotstops = new ArrayList<>();
        for (String hotstop_id : triggered_hotstop_ids) {
            Stop stop = Helper.getInstance().getStopObjectForStopTag(hotstop_id, this);
            Hotstop hotstop = new Hotstop(stop);
            hotstops.add(hotstop);
        }
        SharedPreferenceHelper.deleteHotstops(this, hotstops);
    }


    @Override
    protected void onPause() {
        L.log();
        // The alarm stops whenever the screen is paused, and the next onResume broadcasts again
        // and restarts it.
        if (vibe != null) {
            vibe.cancel();
        }
        if (ringTone != null && ringTone.isPlaying()) {
            ringTone.stop();
        }
        // This pairs with the registration in onResume, so the receiver is registered once per
        // resume and pause cycle.
        unregisterReceiver(vibrateReceiver);
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private BroadcastReceiver vibrateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only its own action starts the alarm.
            if ("alarm_activity_started".equals(action)) {
                startAlarm();
            }
        }
    };

    @Override
    public void doSetContentView() {
        setContentView(R.layout.activity_alarm);
    }

    @Override
    public String onGetTag() {
        return TAG;
    }

}
