/*
 * Lets the user pick an equalizer preset and set each band, working through the shared
 * AudioServiceProvider.EqualizerManager rather than through effects of its own. Spinner positions
 * are device preset indices, and isCustom takes the extra last entry as custom. Slider progress is
 * the band level shifted by minLevel, so user moves go to setBandLevel, and showLevels copies
 * eq1's levels back after a preset change. onPause writes the prefs and both level tables so they
 * are kept.
 */
package com.teldefen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.teldefen.direct.R;

import java.util.ArrayList;

/**
 * The equalizer screen: a preset list (the device's presets plus "Custom") and one slider per
 * band. Changes apply at once to both players and are saved when the screen is left. With
 * prefUseExternalEq the system's equalizer panel opens instead, when the device has one.
 */
public class FPEqualizer extends Activity {
	AudioServiceProvider.EqualizerManager eq;
	SeekBar[] bars;
	int minLevel;
	int preset;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Prefs.getBoolean("prefUseExternalEq") && FPService.mediaPlayer != null) {
			try {
				// If no activity handles the panel intent, startActivity throws and the built-in
				// screen opens instead.
				startActivity(new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL)
						.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, FPService.mediaPlayer.getPlayer1SessionId())
						.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName())
						.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC));
				finish();
				return;
			} catch (Exception e) {
				TeldeFen.log(e.getMessage());
			}
		}
		eq = AudioServiceProvider.getInstance(this).getEqualizer();
		// A null eq1 after init means there is no player or the effect could not be created, so
		// the screen closes.
		if (eq.eq1 == null) eq.init();
		if (eq.eq1 == null) {
			finish();
			return;
		}
		setContentView(R.layout.fpequalizer);

		// A range the effect does not report falls back to +-15 dB.
		short[] range = eq.eq1.getBandLevelRange();
		minLevel = range[1] > range[0] ? range[0] : -1500;
		int maxLevel = range[1] > range[0] ? range[1] : 1500;
		LinearLayout bandsView = findViewById(R.id.eq_bands);
		bars = new SeekBar[eq.eq1.getNumberOfBands()];
		for (short b = 0; b < bars.length; b++) {
			TextView label = new TextView(this);
			// The Equalizer reports center frequencies in milliHertz, so dividing by 1000 gives
			// Hz.
			label.setText(eq.eq1.getCenterFreq(b) / 1000 + " Hz");
			bandsView.addView(label);
			final short band = b;
			bars[b] = new SeekBar(this);
			// Progress starts at 0; with the fallback range the max is 3000, and progress 1500
			// means level 0, which is flat.
			bars[b].setMax(maxLevel - minLevel);
			bars[b].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user moves are stored, so the setProgress calls in showLevels do not
					// write levels back.
					if (fromUser) eq.setBandLevel(preset, band, progress + minLevel);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			bandsView.addView(bars[b]);
		}

		ArrayList<String> names = new ArrayList<>();
		for (short p = 0; p < eq.eq1.getNumberOfPresets(); p++) names.add(eq.eq1.getPresetName(p));
		names.add(getString(R.string.eq_custom));
		// With five device presets, names holds six entries, and any stored index of five or more,
		// or below zero, selects the last one, Custom.
		preset = eq.isCustom(Prefs.getInt("prefEqPreset")) ? names.size() - 1 : Prefs.getInt("prefEqPreset");
		Spinner presets = findViewById(R.id.eq_presets);
		presets.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
		presets.setSelection(preset);
		presets.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				preset = position;
				Prefs.setInt("prefEqPreset", position);
				eq.usePreset(position);
				showLevels();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		showLevels();
	}

	void showLevels() {
		// eq2 is always set in step with eq1, so reading eq1 alone shows the levels of both.
		for (short b = 0; b < bars.length; b++) bars[b].setProgress(eq.eq1.getBandLevel(b) - minLevel);
	}

	/**
	 * Saves the preset and the levels under the keys FPService.saveState uses, since that save is
	 * throttled.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// The screen may have finished before eq was set up, which leaves nothing to save.
		if (eq == null || eq.eq1 == null) return;
		FPService.savePrefs(this);
		SharedPreferences.Editor app = getSharedPreferences("app", Context.MODE_PRIVATE).edit();
		try {
			app.putString("EqSettings", TeldeFen.serialize(TeldeFen.eqSettings));
			app.putString("EqSettingsCustom", TeldeFen.serialize(TeldeFen.eqSettingsCustom));
		} catch (Exception e) {
			TeldeFen.log(e.getMessage());
		}
		app.apply();
	}
}
