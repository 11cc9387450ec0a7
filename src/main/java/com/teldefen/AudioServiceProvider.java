package com.teldefen;

import android.content.Context;
import android.media.audiofx.Equalizer;

import java.util.Hashtable;

/**
 * Holds the app's audio effects. Its equalizer works on the audio sessions of both players of
 * FPService.mediaPlayer, so crossfade and gapless playback sound the same on either player.
 */
public class AudioServiceProvider {
	private static AudioServiceProvider instance;
	private final EqualizerManager equalizer = new EqualizerManager();

	public static synchronized AudioServiceProvider getInstance(Context context) {
		if (instance == null) instance = new AudioServiceProvider();
		return instance;
	}

	public EqualizerManager getEqualizer() {
		return equalizer;
	}

	/**
	 * One Equalizer per player session. It is on when prefEqEnable is "on". The preset is
	 * prefEqPreset (an index at or past the device's presets means "custom"); the band levels the
	 * user set are kept per preset name in TeldeFen.eqSettings, and under "custom" in
	 * TeldeFen.eqSettingsCustom.
	 */
	public static class EqualizerManager {
		public static final String CUSTOM = "custom";
		Equalizer eq1;
		Equalizer eq2;

		/** Attaches the equalizer to the current player's sessions; a new player needs a new init(). */
		public void init() {
			release();
			if (FPService.mediaPlayer == null) return;
			try {
				eq1 = new Equalizer(0, FPService.mediaPlayer.getPlayer1SessionId());
				eq2 = new Equalizer(0, FPService.mediaPlayer.getPlayer2SessionId());
				boolean on = Prefs.getString("prefEqEnable").equals("on");
				eq1.setEnabled(on);
				eq2.setEnabled(on);
				usePreset(Prefs.getInt("prefEqPreset"));
			} catch (Exception e) {
				TeldeFen.log(e.getMessage());
				release();
			}
		}

		public void release() {
			if (eq1 != null) eq1.release();
			if (eq2 != null) eq2.release();
			eq1 = null;
			eq2 = null;
		}

		boolean isCustom(int preset) {
			return preset < 0 || preset >= eq1.getNumberOfPresets();
		}

		/** The stored levels of a preset, created empty when missing. */
		Hashtable<Short, Integer> levels(int preset) {
			if (TeldeFen.eqSettings == null) TeldeFen.eqSettings = new Hashtable<>();
			if (TeldeFen.eqSettingsCustom == null) TeldeFen.eqSettingsCustom = new Hashtable<>();
			Hashtable<String, Hashtable<Short, Integer>> table = isCustom(preset) ? TeldeFen.eqSettingsCustom : TeldeFen.eqSettings;
			String key = isCustom(preset) ? CUSTOM : eq1.getPresetName((short) preset);
			if (!table.containsKey(key)) table.put(key, new Hashtable<>());
			return table.get(key);
		}

		/**
		 * Selects the preset on both equalizers and applies the levels stored for it. Custom bands
		 * without a stored level are flat (0).
		 */
		void usePreset(int preset) {
			if (!isCustom(preset)) {
				eq1.usePreset((short) preset);
				eq2.usePreset((short) preset);
			}
			Hashtable<Short, Integer> levels = levels(preset);
			for (short band = 0; band < eq1.getNumberOfBands(); band++) {
				Integer level = levels.containsKey(band) ? levels.get(band) : isCustom(preset) ? Integer.valueOf(0) : null;
				if (level == null) continue;
				eq1.setBandLevel(band, level.shortValue());
				eq2.setBandLevel(band, level.shortValue());
			}
		}

		/** Sets a band on both equalizers and stores the level for the preset. */
		void setBandLevel(int preset, short band, int level) {
			eq1.setBandLevel(band, (short) level);
			eq2.setBandLevel(band, (short) level);
			levels(preset).put(band, level);
		}
	}
}
