/*
 * Checks that changes made on the settings page reach the alarm: vibration turned on and volume
 * moved from 75 to 50 change what AlarmReceiver does when it fires.
 */
package com.quatevio.trading_timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.support.design.widget.TabLayout;
import android.widget.SeekBar;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    @Test
    public void vibrationAndVolumeReachTheNextAlarm() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Tab 1 is Settings; idling lets its views be created before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Switch vibration = activity.findViewById(R.id.vibrationSwitch);
        SeekBar volume = activity.findViewById(R.id.volumeSeekBar);
        assertFalse(vibration.isChecked());
        assertEquals(75, volume.getProgress());

        // performClick toggles the switch, and setProgress fires the change listener too, so both
        // values are saved without a real touch.
        vibration.performClick();
        volume.setProgress(50);
        List<ShadowMediaPlayer> players = TimerFragmentTest.recordPlayers(activity);
        new AlarmReceiver().onReceive(activity, new Intent(activity, AlarmReceiver.class));

        assertEquals(500, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // A 500 ms vibration is expected, and with progress 50 the left volume should be 1 − ln 50
        // / ln 100, about 0.1505.
        assertEquals(1 - Math.log(50) / Math.log(100), players.get(0).getLeftVolume(), 1e-6);
    }
}
