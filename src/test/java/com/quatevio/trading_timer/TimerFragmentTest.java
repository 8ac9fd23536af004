/*
 * Drives the Timer page through Robolectric and checks what it schedules: picking start time,
 * interval and sound; starting and stopping the timer; refusals with a toast; and what happens
 * when an alarm fires. The clock is pinned to local noon in setUp, so every expected alarm time is
 * worked out from 12:00 against the default session 09:15 AM to 03:30 PM and a 3-minute interval.
 * Results are read from the shared preferences the app writes, the shadow alarm manager and the
 * texts on screen.
 */
package com.quatevio.trading_timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TimerFragmentTest {
    private MainActivity activity;
    private SharedPreferences preferences;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // Local time is pinned to just past noon, inside the default 09:15 AM to 03:30 PM session.
        long utcMinute = System.currentTimeMillis() / 60000 % (24 * 60);
        // utcMinute is the current minute of the UTC day, and an offset of (720 − utcMinute)
        // minutes turns it into local 12:00. For example at 16:40 UTC utcMinute is 1000, giving
        // UTC−4:40. The offset stays within −11:59 to +12:00.
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * 60 - utcMinute) * 60000, "noon"));
        Context context = RuntimeEnvironment.getApplication();
        // Same file name and key scheme as SettingsFragment uses, so the test seeds and reads the
        // app's own preferences.
        preferences = context.getSharedPreferences(String.valueOf(R.string.SAVE_SETTINGS), Context.MODE_PRIVATE);
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The activity is launched only after the zone is pinned, so it sees noon from its first
        // read of the clock.
        launch();
    }

    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * −1 marks a key the app never wrote.
     */
    private int pref(int key) {
        return preferences.getInt(String.valueOf(key), -1);
    }

    private boolean timerOn() {
        return preferences.getBoolean(String.valueOf(R.string.KEY_TIMERSTATE), false);
    }

    /**
     * Today's date at the given local hour and minute in the pinned zone, with seconds and
     * milliseconds zeroed, to compare with alarmTime().
     */
    private static long today(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** The one pending alarm's time, to the minute. */
    private long alarmTime() {
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Fails unless exactly one alarm is pending, then drops any seconds part, e.g.
        // 12:03:00.400 becomes 12:03:00.000.
        return alarms.peekNextScheduledAlarm().triggerAtTime / 60000 * 60000;
    }

    private void pickFromList(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Clicks the row view the adapter builds for that position, using the position as id as
        // well; the dialog must close after a pick.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
        assertFalse(dialog.isShowing());
    }

    /** Records each media player that the app creates, with every raw sound known to the shadow. */
    static List<ShadowMediaPlayer> recordPlayers(Context context) {
        for (String name : new String[] {"beep", "chime"}) {
            // Media info with a 500 ms duration and no preparation delay lets the shadow player
            // load and play beep and chime.
            ShadowMediaPlayer.addMediaInfo(sound(context, name), new ShadowMediaPlayer.MediaInfo(500, 0));
        }
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener records every player created after this call, so callers must record before
        // an alarm fires.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    static DataSource sound(Context context, String name) {
        // An android.resource URI for raw/<name> in the app package, compared with a player's data
        // source.
        return DataSource.toDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + name));
    }

    @Test
    public void pickingStartTimeSavesItAndRearmsRunningTimer() {
        // Starting the timer first means the later pick must also re-arm the pending alarm.
        click(R.id.timerButton);
        click(R.id.startTimeView);

        TimePickerDialog picker = (TimePickerDialog) activity.getFragmentManager().findFragmentByTag("TimePicker");
        RadialPickerLayout clock = picker.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_time_picker);
        // The picker opens on the saved default start, 09:15.
        assertEquals(9, clock.getHours());
        assertEquals(15, clock.getMinutes());
        clock.setTime(new Timepoint(13, 30));
        picker.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        idle();

        assertEquals("01:30 PM", text(R.id.startTimeText));
        assertEquals(13, pref(R.string.KEY_STARTHOUR));
        assertEquals(30, pref(R.string.KEY_STARTMINUTE));
        // 13:30 is after noon, so the first slot is the start itself.
        assertEquals(today(13, 30), alarmTime());
        assertEquals("Next Notification at 01:30 PM", text(R.id.next_notText));
    }

    @Test
    public void pickingIntervalSavesItAndRearmsRunningTimer() {
        click(R.id.timerButton);
        click(R.id.intervalView);
        // Seven interval choices; position 6, the last, is one hour.
        assertEquals(7, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        pickFromList(6);

        assertEquals("1 Hour", text(R.id.intervalText));
        assertEquals(6, pref(R.string.KEY_INTERVAL));
        assertEquals(60 * 60 * 1000, pref(R.string.KEY_INTERVALMILLI));
        // Hourly slots from 09:15 run 10:15, 11:15, 12:15, and 12:15 is the first not before noon.
        assertEquals(today(12, 15), alarmTime());
    }

    @Test
    public void pickingSoundSavesIt() {
        click(R.id.ringtoneView);
        // Position 0 is Beep, replacing the default Chime.
        pickFromList(0);

        assertEquals("Beep", text(R.id.ringtoneText));
        assertEquals(0, pref(R.string.KEY_RINGTONE));
    }

    @Test
    public void startArmsFirstSlotNotBeforeNow() {
        click(R.id.timerButton);

        // From 09:15 to 12:00 is 165 minutes, 55 three-minute steps, so 12:00 is a slot but
        // already seconds past; the next, 12:03, is armed.
        assertEquals(today(12, 3), alarmTime());
        assertTrue(timerOn());
        assertEquals(3 * 60 * 1000, pref(R.string.KEY_INTERVALMILLI));
        assertEquals("stop", text(R.id.timerButton));
        assertEquals("Next Notification at 12:03 PM", text(R.id.next_notText));
    }

    @Test
    public void startRefusesWithToastAndArmsNothing() {
        // Each row is start hour, start minute, stop hour, stop minute, tried at noon with a
        // one-hour interval: 14:00 to 13:00 ends before it starts, 00:05 to 11:00 ends before
        // noon, and 09:15 to 12:05 would next notify at 12:15, after the end.
        int[][] sessions = {{14, 0, 13, 0}, {0, 5, 11, 0}, {9, 15, 12, 5}};
        String[] startTexts = {"02:00 PM", "12:05 AM", "09:15 AM"};
        String[] toasts = {"End time is less than start time", "End time is less than current time",
                "Next Notification is after end time"};
        for (int i = 0; i < sessions.length; i++) {
            preferences.edit()
                    .putInt(String.valueOf(R.string.KEY_STARTHOUR), sessions[i][0])
                    .putInt(String.valueOf(R.string.KEY_STARTMINUTE), sessions[i][1])
                    .putInt(String.valueOf(R.string.KEY_STOPHOUR), sessions[i][2])
                    .putInt(String.valueOf(R.string.KEY_STOPMINUTE), sessions[i][3])
                    .putInt(String.valueOf(R.string.KEY_INTERVAL), 6)
                    .commit();
            // commit writes synchronously, so the relaunched activity reads the values just
            // stored.
            launch();
            assertEquals(startTexts[i], text(R.id.startTimeText));
            click(R.id.timerButton);

            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertTrue(alarms.getScheduledAlarms().isEmpty());
            assertFalse(timerOn());
            assertEquals("start", text(R.id.timerButton));
        }
    }

    @Test
    public void stopCancelsPendingAlarm() {
        click(R.id.timerButton);
        // A second press on the same button stops the timer.
        click(R.id.timerButton);

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(timerOn());
        assertEquals("start", text(R.id.timerButton));
        assertEquals("", text(R.id.next_notText));
    }

    @Test
    public void alarmRingsAndArmsNextOneIntervalLater() {
        List<ShadowMediaPlayer> players = recordPlayers(activity);
        // Vibration is switched on so the fired alarm should vibrate; volume stays at its default
        // 75.
        preferences.edit().putBoolean(String.valueOf(R.string.KEY_VIBRATION), true).commit();
        click(R.id.timerButton);

        // Fires the first alarm, 12:03, through the shadow, which delivers its pending intent.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();

        ShadowMediaPlayer player = players.get(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(sound(activity, "chime"), player.getDataSource());
        // Volume 75 gives 1 − ln 25 / ln 100, about 0.301; the alarm stream is also expected at
        // its maximum.
        assertEquals(1 - Math.log(25) / Math.log(100), player.getLeftVolume(), 1e-6);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(500, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // The next alarm is the fired 12:03 plus the 3-minute interval, 12:06.
        assertEquals(today(12, 6), alarmTime());
        assertTrue(timerOn());

        // After one second the 500 ms sound has ended and the player is expected to be released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void alarmOnApi23FiresWhileIdle() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field, forced to 23 through reflection for this one start and
        // restored in finally so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            click(R.id.timerButton);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        // On API 23 the alarm should be set to fire even while the device is idle.
        assertTrue(alarms.peekNextScheduledAlarm().isAllowWhileIdle());
    }

    @Test
    public void alarmAtEndOfSessionArmsNothingAndTurnsTimerOff() {
        recordPlayers(activity);
        // Seeds a running timer whose last alarm was 15:27; adding 3 minutes lands on 15:30, the
        // default session end, and no further alarm is expected. The stored 15:27 decides this,
        // not the pinned noon clock.
        preferences.edit()
                .putBoolean(String.valueOf(R.string.KEY_TIMERSTATE), true)
                .putInt(String.valueOf(R.string.KEY_INTERVALMILLI), 3 * 60 * 1000)
                .putInt(String.valueOf(R.string.KEY_NEXTHOUR), 15)
                .putInt(String.valueOf(R.string.KEY_NEXTMINUTE), 27)
                .commit();

        // The receiver is called directly rather than through a scheduled alarm.
        new AlarmReceiver().onReceive(activity, new Intent(activity, AlarmReceiver.class));

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(timerOn());
    }
}
