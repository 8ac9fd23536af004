/*
 * Builds the settings page: a vibration switch and a volume slider, both set in the Roboto Regular
 * face, loaded from and saved straight back to private shared preferences. Each preference key is
 * the decimal text of a string resource id, so any other reader must form its keys the same
 * String.valueOf way. Nothing is held in the fragment itself; every change is written as it
 * happens.
 */
package com.quatevio.trading_timer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

/**
 * The alarm's vibration and volume, read by AlarmReceiver.playRingtone from the same preferences.
 */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.fragment_settings, container, false);

        Typeface tf_regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        Switch vibrationSwitch = myView.findViewById(R.id.vibrationSwitch);
        SeekBar volumeSeekBar = myView.findViewById(R.id.volumeSeekBar);
        TextView tx_volume = myView.findViewById(R.id.tx_volume);
        vibrationSwitch.setTypeface(tf_regular);
        tx_volume.setTypeface(tf_regular);

        // Unsaved settings fall back to vibration off and volume 75.
        final SharedPreferences mSharedPreferences = getActivity().getSharedPreferences(String.valueOf(R.string.SAVE_SETTINGS), Context.MODE_PRIVATE);
        vibrationSwitch.setChecked(mSharedPreferences.getBoolean(String.valueOf(R.string.KEY_VIBRATION), false));
        // Stored values are applied before the listeners below are attached, so loading them does
        // not write them back.
        volumeSeekBar.setProgress(mSharedPreferences.getInt(String.valueOf(R.string.KEY_VOLUME), 75));

        vibrationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mSharedPreferences.edit().putBoolean(String.valueOf(R.string.KEY_VIBRATION), isChecked).apply();
            }
        });

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Saves on every progress step, whether from a drag or from setProgress in code,
                // since fromUser is ignored. apply() updates the in-memory preferences at once and
                // writes to disk in the background.
                mSharedPreferences.edit().putInt(String.valueOf(R.string.KEY_VOLUME), progress).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        return myView;
    }
}
