/*
 * Shows and edits the timer settings (start and stop time, repeat interval and sound) and starts
 * or stops the alarm chain. Each choice is saved at once to the shared private preferences file.
 * AlarmReceiver reads the interval, sound, next-alarm time and on/off flag from that file on each
 * alarm. Starting checks the times, computes the first alarm from the start time and arms it
 * through AlarmReceiver, which then schedules each later alarm itself. Editing the times or the
 * interval while the timer runs cancels and restarts it through checkAndStart, so the chain
 * follows the new values.
 */
package com.quatevio.trading_timer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link TimerFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link TimerFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TimerFragment extends Fragment implements TimePickerDialog.OnTimeSetListener {
    /**
     * Today's start and stop moments, used for the checks in startTimer. setTimes only changes the
     * time of day, so both keep the date of the day the view was created.
     */
    Calendar startTime, endTime;
    /**
     * These mirror the saved preferences. intervalMilliSecs is refreshed on every interval pick,
     * while startTimer and getNextAlarmTime compute the interval afresh from intervalVal.
     */
    private int startHour, startMinute, stopHour, stopMinute, intervalMilliSecs;
    Button timerButton;
    private TextView startTimeText, endTimeText, intervalText, ringtoneText, next_notText;
    /**
     * Set to "start" or "end" just before the time picker opens. onTimeSet reads it to choose
     * which pair of fields and keys to update.
     */
    private String timePickerMode;
    /**
     * Positions in the time_interval and timer_sound arrays. Both default to 1 and preselect the
     * matching item in their dialogs.
     */
    private int intervalVal, ringtoneVal;
    AlertDialog intervalDialog, ringtoneDialog;

    private OnFragmentInteractionListener mListener;

    Typeface tf_regular;
    public TimerFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment TimerFragment.
     */
     public static TimerFragment newInstance() {
        return new TimerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View myView = inflater.inflate(R.layout.fragment_timer, container, false);

        Intent alarmIntent = new Intent(getActivity(), AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0, alarmIntent, 0);

        tf_regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        LinearLayout startTimeView = myView.findViewById(R.id.startTimeView);
        LinearLayout endTimeView = myView.findViewById(R.id.endTimeView);
        LinearLayout intervalView = myView.findViewById(R.id.intervalView);
        LinearLayout ringtoneView = myView.findViewById(R.id.ringtoneView);
        timerButton = myView.findViewById(R.id.timerButton);
        startTimeText = myView.findViewById(R.id.startTimeText);
        endTimeText = myView.findViewById(R.id.endTimeText);
        intervalText = myView.findViewById(R.id.intervalText);
        ringtoneText = myView.findViewById(R.id.ringtoneText);
        next_notText = myView.findViewById(R.id.next_notText);
        TextView tx_starttime = myView.findViewById(R.id.tx_starttime);
        TextView tx_endtime = myView.findViewById(R.id.tx_endtime);
        TextView tx_repeat = myView.findViewById(R.id.tx_repeat);
        TextView tx_sound = myView.findViewById(R.id.tx_sound);

        startTimeText.setTypeface(tf_regular);
        endTimeText.setTypeface(tf_regular);
        intervalText.setTypeface(tf_regular);
        ringtoneText.setTypeface(tf_regular);
        next_notText.setTypeface(tf_regular);
        tx_starttime.setTypeface(tf_regular);
        tx_endtime.setTypeface(tf_regular);
        tx_repeat.setTypeface(tf_regular);
        tx_sound.setTypeface(tf_regular);

        // These keys match AlarmReceiver's: resource ids turned into text, in the same preferences
        // file.
        SharedPreferences mSharedPreferences = getActivity().getSharedPreferences(String.valueOf(R.string.SAVE_SETTINGS), Context.MODE_PRIVATE);
        intervalVal = mSharedPreferences.getInt(String.valueOf(R.string.KEY_INTERVAL), 1);
        ringtoneVal = mSharedPreferences.getInt(String.valueOf(R.string.KEY_RINGTONE), 1);
        startHour = mSharedPreferences.getInt(String.valueOf(R.string.KEY_STARTHOUR), 9);
        startMinute = mSharedPreferences.getInt(String.valueOf(R.string.KEY_STARTMINUTE), 15);
        stopHour = mSharedPreferences.getInt(String.valueOf(R.string.KEY_STOPHOUR), 15);
        stopMinute = mSharedPreferences.getInt(String.valueOf(R.string.KEY_STOPMINUTE), 30);
        // startTimer saves the interval it arms with, so AlarmReceiver repeats that one.
        intervalMilliSecs = mSharedPreferences.getInt(String.valueOf(R.string.KEY_INTERVALMILLI), 30000);
        Boolean timerState = mSharedPreferences.getBoolean(String.valueOf(R.string.KEY_TIMERSTATE), false);

        // The calendars must exist and the hours must be loaded before setTimes fills them.
        startTime = Calendar.getInstance();
        endTime = Calendar.getInstance();
        setTimes();

        // The flag comes from preferences rather than memory because AlarmReceiver turns it off
        // when the chain passes the stop time. With the flag on, the label shows the saved
        // next-alarm time.
        setTimerButton(timerState);
        intervalText.setText(getIntervalValue());
        ringtoneText.setText(getRingtoneValue());
        startTimeText.setText(getTimeString(startHour, startMinute));
        endTimeText.setText(getTimeString(stopHour, stopMinute));

        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timePickerMode = "start";
                CreateTimeSelectDialog(startHour, startMinute);
            }
        });

        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timePickerMode = "end";
                CreateTimeSelectDialog(stopHour, stopMinute);
            }
        });

        intervalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CreateIntervalSelectDialog();
            }
        });

        ringtoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CreateRingtoneSelectDialog();
            }
        });

        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The state is reread on each tap for the same reason: AlarmReceiver may have
                // ended the chain since the view was built.
                SharedPreferences mSharedPreferences = getActivity().getSharedPreferences(String.valueOf(R.string.SAVE_SETTINGS), Context.MODE_PRIVATE);
                Boolean timerState = mSharedPreferences.getBoolean(String.valueOf(R.string.KEY_TIMERSTATE), false);

                if (timerState) {
                    cancelTimer();
                    timerState = false;
                } else {
                    // A failed start leaves the state off and the button on "start", and
                    // startTimer has already shown the reason as a toast.
                    if (startTimer())
                        timerState = true;
                }

                setTimerButton(timerState);
            }
        });

        return myView;

    }

    /**
     * Passes the uri to the host activity while attached. After onDetach mListener is null, so the
     * call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails here at attach time with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Stores the picked hour and minute in the pair chosen by timePickerMode, updates that label
     * and the calendars, then restarts a running timer. setTimes runs before checkAndStart so that
     * startTimer checks the new times. Seconds from the picker are ignored.
     */
    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        String time = getTimeString(hourOfDay, minute);
        SharedPreferences mSharedPreferences = getActivity().getSharedPreferences(String.valueOf(R.string.SAVE_SETTINGS), Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mSharedPreferences.edit();

        // Only the two modes set by the click listeners change a pair. With any other value only
        // setTimes and checkAndStart run.
        if (timePickerMode == "start") {
            startHour = hourOfDay;
            startMinute = minute;
            mEditor.putInt(String.valueOf(R.string.KEY_STARTHOUR), hourOfDay);
            mEditor.putInt(String.valueOf(R.string.KEY_STARTMINUTE), minute);
            startTimeText.setText(time);
        } else if (timePickerMode == "end") {
            stopHour = hourOfDay;
            stopMinute = minute;
            mEditor.putInt(String.valueOf(R.string.KEY_STOPHOUR), hourOfDay);
            mEditor.putInt(String.valueOf(R.string.KEY_STOPMINUTE), minute);
            endTimeText.setText(time);
        }

        setTimes();

        mEditor.apply();
        checkAndStart();
    }

    /**
     * The false argument asks the picker for 12-hour mode, matching the AM/PM labels that
     * getTimeString produces.
     */
    public void CreateTimeSelectDialog(int picker_hour, int picker_minute) {
        TimePickerDialog tpd = TimePickerDialog.newInstance(this, picker_hour, picker_minute, false);
        tpd.setThemeDark(false);
        tpd.show(getActivity().getFragmentManager(), "TimePicker");
    }

    /**
     * On a pick, intervalVal must be set before getIntervalInMilliSeconds, which reads the label
     * at that index. Both the index and its milliseconds are saved: the index makes the dialog
     * reopen on the same item, and the milliseconds let AlarmReceiver repeat with the new length
     * once checkAndStart restarts a running timer.
     */
    public void CreateIntervalSelectDialog() {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(getContext());
        alertbox.setTitle("Pick one item")
                .setSingleChoiceItems(R.array.time_interval, intervalVal, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int pos) {
                        SharedPreferences mSharedPreferences = getActivity().getSharedPreferences(String.valueOf(R.string.SAVE_SETTINGS), Context.MODE_PRIVATE);
                        SharedPreferences.Editor mEditor = mSharedPreferences.edit();

                        intervalVal = pos;
                        intervalMilliSecs = getIntervalInMilliSeconds();
                        mEditor.putInt(String.valueOf(R.string.KEY_INTERVAL), pos);
                        mEditor.putInt(String.valueOf(R.string.KEY_INTERVALMILLI), intervalMilliSecs);
                        mEditor.apply();
                        intervalText.setText(getIntervalValue());
                        intervalDialog.dismiss();
                        checkAndStart();
                    }
                });

        intervalDialog = alertbox.create();
        intervalDialog.show();
    }

    /**
     * Only the index is saved. AlarmReceiver reads it on every alarm, so a running timer picks up
     * the new sound without a restart.
     */
    public void CreateRingtoneSelectDialog() {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(getContext());
        alertbox.setTitle("Pick one Ringtone")
                .setSingleChoiceItems(R.array.timer_sound, ringtoneVal, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int pos) {
                        SharedPreferences mSharedPreferences = getActivity().getSharedPreferences(String.valueOf(R.string.SAVE_SETTINGS), Context.MODE_PRIVATE);
                        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
                        mEditor.putInt(String.valueOf(R.string.KEY_RINGTONE), pos);
                        mEditor.apply();

                        ringtoneVal = pos;
                        ringtoneText.setText(getRingtoneValue());

                        ringtoneDialog.dismiss();
                    }
                });

        ringtoneDialog = alertbox.create();
        ringtoneDialog.show();
    }

    /**
     * Arms the first alarm and returns true, or shows a toast and returns false. The checks run in
     * order: stop before start, stop already past, then first alarm after stop. Equal times pass
     * every check, so an alarm exactly at the stop time is still armed. getNextAlarmTime saves the
     * next-alarm time and sets the label even when its result then fails the last check.
     */
    public boolean startTimer() {
        boolean ret = false;
        if (endTime.before(startTime)) {
            Toast.makeText(getContext(), "End time is less than start time", Toast.LENGTH_SHORT).show();
        } else if (endTime.before(Calendar.getInstance())) {
            Toast.makeText(getContext(), "End time is less than current time", Toast.LENGTH_SHORT).show();
        } else {
            Calendar mCalendar = getNextAlarmTime();
            if (endTime.before(mCalendar)) {
                Toast.makeText(getContext(), "Next Notification is after end time", Toast.LENGTH_SHORT).show();
            } else {
                AlarmReceiver mAlarmReceiver = new AlarmReceiver();
                mAlarmReceiver.setAlarmExact(getContext(), mCalendar);

                SharedPreferences mSharedPreferences = getActivity().getSharedPreferences(String.valueOf(R.string.SAVE_SETTINGS), Context.MODE_PRIVATE);
                SharedPreferences.Editor mEditor = mSharedPreferences.edit();
                mEditor.putBoolean(String.valueOf(R.string.KEY_TIMERSTATE), true);
                // Saved here so that AlarmReceiver repeats with the same interval getNextAlarmTime
                // just stepped by.
                mEditor.putInt(String.valueOf(R.string.KEY_INTERVALMILLI), getIntervalInMilliSeconds());
                mEditor.apply();

                ret = true;
            }
        }
        return ret;
    }

    /**
     * Cancels the pending alarm and turns the flag off. The saved next-alarm time is left
     * unchanged.
     */
    public void cancelTimer() {
        AlarmReceiver mAlarmReceiver = new AlarmReceiver();
        mAlarmReceiver.cancelAlarm(getContext());
        SharedPreferences mSharedPreferences = getActivity().getSharedPreferences(String.valueOf(R.string.SAVE_SETTINGS), Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
        mEditor.putBoolean(String.valueOf(R.string.KEY_TIMERSTATE), false);
        mEditor.apply();
    }

    public void checkAndStart() {
        SharedPreferences mSharedPreferences = getActivity().getSharedPreferences(String.valueOf(R.string.SAVE_SETTINGS), Context.MODE_PRIVATE);
        Boolean timerState = mSharedPreferences.getBoolean(String.valueOf(R.string.KEY_TIMERSTATE), false);

        // This restarts only a timer that is already running. If startTimer now fails, the state
        // stays off from cancelTimer, and the button is reset to "start".
        if (timerState) {
            cancelTimer();
            setTimerButton(startTimer());
        }
    }

    /**
     * Formats a 24-hour time as 12-hour text with a two-digit hour and minute. For example, 0:05
     * gives "12:05 AM", 12:30 gives "12:30 PM" because 12 - 12 = 0 shows as 12, and 13:07 gives
     * "01:07 PM".
     */
    private String getTimeString(int hourOfDay, int minute) {
        String suffix;
        String hour_string, minute_string;

        minute_string = Integer.toString(minute);
        if (minute < 10) {
            minute_string = "0" + minute;
        }
        if (hourOfDay >= 12) {
            suffix = "PM";
            hourOfDay -= 12;
        } else
            suffix = "AM";

        if (hourOfDay == 0) {
            hour_string = "12";
        } else if (hourOfDay < 10) {
            hour_string = "0" + hourOfDay;
        } else {
            hour_string = Integer.toString(hourOfDay);
        }

        return hour_string + ":" + minute_string + " " + suffix;
    }

    /**
     * Returns the label of the chosen interval; an intervalVal outside the array throws.
     */
    private String getIntervalValue() {
        String[] intervals = getResources().getStringArray(R.array.time_interval);
        return intervals[intervalVal];
    }

    /**
     * Same lookup for the chosen sound's label.
     */
    private String getRingtoneValue() {
        String[] ringtones = getResources().getStringArray(R.array.timer_sound);
        return ringtones[ringtoneVal];
    }

    /**
     * Maps the chosen label to milliseconds by matching its exact text, so the time_interval
     * entries must read as these cases. Any other text falls back to 5 minutes. The largest value,
     * one hour, is 3,600,000 and fits in an int.
     */
    private int getIntervalInMilliSeconds() {
        int milliSeconds;
        switch (getIntervalValue()) {
            case "1 Minute":
                milliSeconds = 1 * 60 * 1000;
                break;
            case "3 Minutes":
                milliSeconds = 3 * 60 * 1000;
                break;
            case "5 Minutes":
                milliSeconds = 5 * 60 * 1000;
                break;
            case "10 Minutes":
                milliSeconds = 10 * 60 * 1000;
                break;
            case "15 Minutes":
                milliSeconds = 15 * 60 * 1000;
                break;
            case "30 Minutes":
                milliSeconds = 30 * 60 * 1000;
                break;
            case "1 Hour":
                milliSeconds = 60 * 60 * 1000;
                break;
            default:
                milliSeconds = 5 * 60 * 1000;
        }

        return milliSeconds;
    }

    /**
     * Finds the first alarm by starting at today's start time and stepping by the interval until
     * the time is not before now. Example: start 9:15, interval 5 minutes and now 10:02 step past
     * 10:00 to 10:05. A start time still ahead of now is returned unchanged. The result is saved
     * as the next-alarm hour and minute, which AlarmReceiver steps from, and is shown in the
     * label.
     */
    private Calendar getNextAlarmTime() {
        int interval = getIntervalInMilliSeconds();
        Calendar currTime = Calendar.getInstance();
        Calendar nextTime = Calendar.getInstance();
        nextTime.set(Calendar.HOUR_OF_DAY, startHour);
        nextTime.set(Calendar.MINUTE, startMinute);
        nextTime.set(Calendar.SECOND, 0);
        nextTime.set(Calendar.MILLISECOND, 0);
        while (nextTime.before(currTime)) {
            nextTime.setTimeInMillis(nextTime.getTimeInMillis() + interval);
        }

        SharedPreferences mSharedPreferences = getActivity().getSharedPreferences(String.valueOf(R.string.SAVE_SETTINGS), Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
        mEditor.putInt(String.valueOf(R.string.KEY_NEXTHOUR), nextTime.get(Calendar.HOUR_OF_DAY));
        mEditor.putInt(String.valueOf(R.string.KEY_NEXTMINUTE), nextTime.get(Calendar.MINUTE));
        // apply() updates the in-memory preferences at once, so updateNextTime reads these values
        // right away, even before they reach disk.
        mEditor.apply();

        next_notText.setText("Next Notification at " + getTimeString(nextTime.get(Calendar.HOUR_OF_DAY), nextTime.get(Calendar.MINUTE)));

        return nextTime;
    }

    /**
     * Copies the loaded hours and minutes into the calendars with zero seconds and milliseconds,
     * so before() compares whole minutes.
     */
    private void setTimes() {
        startTime.set(Calendar.HOUR_OF_DAY, startHour);
        startTime.set(Calendar.MINUTE, startMinute);
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);
        endTime.set(Calendar.HOUR_OF_DAY, stopHour);
        endTime.set(Calendar.MINUTE, stopMinute);
        endTime.set(Calendar.SECOND, 0);
        endTime.set(Calendar.MILLISECOND, 0);
    }

    /**
     * With the timer on, the button shows "stop" and the label shows the saved next-alarm time.
     * With it off, the button shows "start" and the label is cleared.
     */
    private void setTimerButton(Boolean timerState) {
        if (timerState) {
            timerButton.setText("stop");
            timerButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_stop, 0, 0);
            updateNextTime();
        } else {
            timerButton.setText("start");
            timerButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_play_arrow, 0, 0);
            next_notText.setText("");
        }
    }

    /**
     * Reads the saved next-alarm time instead of computing it, so the label matches what
     * AlarmReceiver will use. With nothing saved, it shows 12:00 AM.
     */
    public void updateNextTime() {
        SharedPreferences mSharedPreferences = getActivity().getSharedPreferences(String.valueOf(R.string.SAVE_SETTINGS), Context.MODE_PRIVATE);
        int mNextAlarmHour = mSharedPreferences.getInt(String.valueOf(R.string.KEY_NEXTHOUR), 0);
        int mNextAlarmMinute = mSharedPreferences.getInt(String.valueOf(R.string.KEY_NEXTMINUTE), 0);

        next_notText.setText("Next Notification at " + getTimeString(mNextAlarmHour, mNextAlarmMinute));
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
