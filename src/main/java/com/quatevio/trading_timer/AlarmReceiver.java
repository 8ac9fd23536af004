/*
 * Handles each repeating alarm. When the broadcast arrives it plays the chosen sound and vibrates
 * if that is enabled. It then arms the next alarm one interval later, or turns the timer off once
 * the next alarm would reach the stop time. Settings, the time of the alarm that just fired and
 * the on/off flag live in one private preferences file that TimerFragment also reads and writes.
 * TimerFragment arms and cancels alarms through setAlarmExact and cancelAlarm.
 */
package com.quatevio.trading_timer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.io.IOException;
import java.util.Calendar;

public class AlarmReceiver extends WakefulBroadcastReceiver {
    AlarmManager mAlarmManager;
    PendingIntent mPendingIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        // If playRingtone throws IOException, the catch skips scheduleNextAlarm, so this alarm
        // arms no next one.
        try {
            playRingtone(context);
            scheduleNextAlarm(context);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Arms a one-shot wakeup alarm at the moment held in mCalendar. Its offset from now is added
     * to System.currentTimeMillis(), so the trigger matches that moment to within the gap between
     * the two clock reads.
     */
    public void setAlarmExact(Context context, Calendar mCalendar) {
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        // cancelAlarm builds the same intent with request code 0, so both methods address one
        // alarm. FLAG_CANCEL_CURRENT drops any earlier PendingIntent for it before making a new
        // one.
        mPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Calendar currCalendar = Calendar.getInstance();
        long curr_time = currCalendar.getTimeInMillis();
        long next_time = mCalendar.getTimeInMillis();
        long diffTime = next_time - curr_time;
        long time = System.currentTimeMillis();
        time += diffTime;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From API 23 on, the idle-allowed variant keeps Doze from deferring the alarm.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                mAlarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP, time, mPendingIntent);
            else {
                mAlarmManager.setExact(
                        AlarmManager.RTC_WAKEUP, time, mPendingIntent);
            }
        } else
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, time, mPendingIntent);
    }

    public void cancelAlarm(Context context) {
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        mPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        mAlarmManager.cancel(mPendingIntent);
    }

    /**
     * Settings are read on every alarm, so a change takes effect without re-arming. Preference
     * keys everywhere are resource ids turned into text by String.valueOf, and every reader and
     * writer must use that same form.
     */
    private void playRingtone(Context context) throws IOException {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        SharedPreferences mSharedPreferences = context.getSharedPreferences(String.valueOf(R.string.SAVE_SETTINGS), Context.MODE_PRIVATE);

        String filename = getRingtoneFileName(context, mSharedPreferences.getInt(String.valueOf(R.string.KEY_RINGTONE), 1));
        Boolean vibration = mSharedPreferences.getBoolean(String.valueOf(R.string.KEY_VIBRATION), false);
        int volumeInt = mSharedPreferences.getInt(String.valueOf(R.string.KEY_VOLUME), 75);
        // This is a log curve over the 0..100 setting. For 75: 1 - ln(25)/ln(100) ≈ 0.30; 0 gives
        // 0; 100 gives ln(0), which is negative infinity, so the volume is capped at full (1).
        float volume = Math.min(1f, (float) (1 - (Math.log(100 - volumeInt) / Math.log(100))));

        // The alarm stream is raised to its maximum with no flags, so no volume UI appears.
        // Loudness is then set only by the player volume computed above.
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM),0);
        MediaPlayer player = new MediaPlayer();
        player.setVolume(volume, volume);
        // The player is released once the sound has played, so no alarm leaves one behind.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });

        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for 500 milliseconds
        if (vibration) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                //deprecated in API 26
                v.vibrate(500);
            }
        }

        Uri path = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + filename);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        } else {
            //must be below Lollipop, use deprecated method
            player.setAudioStreamType(AudioManager.STREAM_ALARM);
        }

        player.setDataSource(context, path);
        player.prepare();
        player.start();
    }

    /**
     * Takes the timer_sound entry at pos and lowercases only its first character to get the raw
     * resource name. A pos outside the array throws, and an empty entry would throw at setCharAt.
     */
    private String getRingtoneFileName(Context context, int pos) {
        String[] ringtones = context.getResources().getStringArray(R.array.timer_sound);
        String ringtone = ringtones[pos];
        StringBuilder sb = new StringBuilder(ringtone);
        sb.setCharAt(0, Character.toLowerCase(sb.charAt(0)));

        return sb.toString();
    }

    /**
     * Advances the chain from the stored time of the alarm that just fired, using today's date for
     * both calendars. Example: last alarm 9:15, interval 5 minutes and stop 15:30 give 9:20, which
     * is saved and armed. A last alarm of 15:25 gives 15:30, which is not before the stop time, so
     * the flag is turned off and nothing is armed.
     */
    private void scheduleNextAlarm(Context context) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences(String.valueOf(R.string.SAVE_SETTINGS), Context.MODE_PRIVATE);
        int mNextAlarmHour = mSharedPreferences.getInt(String.valueOf(R.string.KEY_NEXTHOUR), 0);
        int mNextAlarmMinute = mSharedPreferences.getInt(String.valueOf(R.string.KEY_NEXTMINUTE), 0);
        int stopHour = mSharedPreferences.getInt(String.valueOf(R.string.KEY_STOPHOUR), 15);
        int stopMinute = mSharedPreferences.getInt(String.valueOf(R.string.KEY_STOPMINUTE), 30);
        int interval = mSharedPreferences.getInt(String.valueOf(R.string.KEY_INTERVALMILLI), 5 * 60 * 1000);

        Calendar nextTime = Calendar.getInstance();
        Calendar stopTime = Calendar.getInstance();
        nextTime.set(Calendar.HOUR_OF_DAY, mNextAlarmHour);
        nextTime.set(Calendar.MINUTE, mNextAlarmMinute);
        nextTime.set(Calendar.SECOND, 0);
        nextTime.set(Calendar.MILLISECOND, 0);
        stopTime.set(Calendar.HOUR_OF_DAY, stopHour);
        stopTime.set(Calendar.MINUTE, stopMinute);
        stopTime.set(Calendar.SECOND, 0);
        stopTime.set(Calendar.MILLISECOND, 0);
        nextTime.setTimeInMillis(nextTime.getTimeInMillis() + interval);

        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
        if (nextTime.before(stopTime)) {
            mEditor.putInt(String.valueOf(R.string.KEY_NEXTHOUR), nextTime.get(Calendar.HOUR_OF_DAY));
            mEditor.putInt(String.valueOf(R.string.KEY_NEXTMINUTE), nextTime.get(Calendar.MINUTE));
            setAlarmExact(context, nextTime);
        } else {
            mEditor.putBoolean(String.valueOf(R.string.KEY_TIMERSTATE), false);
        }

        mEditor.apply();
    }
}
