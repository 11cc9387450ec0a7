/*
 * Holds every app setting in one static map from key to a typed wrapper that carries its default,
 * filled once by the static block with string, int and boolean settings. load hands each wrapper
 * the SharedPreferences and its own key so it reads its value. The getters and setters look the
 * key up and cast to the wrapper type, so a key not in the map fails with a NullPointerException
 * and a key of another type with a ClassCastException.
 */
package com.teldefen;

import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's settings: every key with its default, loaded from and saved to SharedPreferences "app"
 * (FPService.savePrefs writes them back).
 */
public class Prefs
{
	/**
	 * A LinkedHashMap keeps insertion order, so load and getAll walk the settings in the order the
	 * static block adds them.
	 */
	private static final Map<String, SettingBase> prefs = new LinkedHashMap<>();

	static {
		// Key and default alternate, and the loop below steps by two, so the array must keep an
		// even length: here 11 pairs, 22 entries.
		String[] strings = {"prefHomeDir", "/", "prefKeepScreenUnlocked", "none", "prefDuckNavVoice", "0.2",
				"prefShufflePopup", "Ask", "prefSkipByVolumeKey", "off", "prefStartInHomeDir", "off",
				"prefAllowDeleting", "on", "prefEqEnable", "off", "prefTagsEnable", "off", "prefAnimEnable", "off",
				"prefExtCardPermSetFor", ""};
		for (int i = 0; i < strings.length; i += 2) prefs.put(strings[i], new StringPref(strings[i + 1]));
		// Same key, value pairing with boxed Integers, cast back when each IntPref is built.
		Object[] ints = {"prefSpeed", 100, "prefSpeedCustom", -1, "prefSleepTimer", 0, "prefUILayout", 0, "prefFontSize", 0,
				"prefSkipSeconds", 10, "prefSkipByDefault", 0, "prefCrossFadeOffset", 0, "prefCrossFadeStyle", 0,
				"prefStereoBalance", 0, "prefDefFileSort", 0, "prefEqPreset", 0};
		for (int i = 0; i < ints.length; i += 2) prefs.put((String) ints[i], new IntPref((Integer) ints[i + 1]));
		// These boolean settings default to true; the next group defaults to false.
		for (String key : new String[]{"prefSaveTrackPosEnable", "prefUseAlbumArt", "prefStopOnHeadphonesConnect",
				"prefPauseOnAFLoss", "prefContinueAfterLastQueueItem"})
			prefs.put(key, new BooleanPref(true));
		for (String key : new String[]{"prefPlayOnHeadphonesConnect", "prefPlayOnBTHeadphonesConnect", "prefPlayOnBootEnable",
				"prefPlayOnStartEnable", "prefAutoPlayNextFolder", "prefStopOnPowerLoss", "prefStartOnPowerOn",
				"prefMenuBottomEnable", "prefMenuTopFixed", "prefBackButtonExit", "prefIgnoreNomedia", "prefReplayGain",
				"prefUseExternalEq", "prefGaplessEnable", "prefShowParentWithArtist", "prefSwapArtistTitle",
				"prefRewindInNotification", "prefShowAlbumInFolderPlayMode", "prefStopOnQueueEnd", "prefIsHighContrast",
				"prefLargeFontEnable", "prefDirectActivated", "prefMenuReqHome", "prefMenuReqShuffle", "prefMenuReqStopStart",
				"prefMenuReqRepeat", "prefMenuReqEq", "prefMenuReqSort", "prefMenuReqSpeed", "prefMenuReqSleep"})
			prefs.put(key, new BooleanPref(false));
	}

	/** Loads every setting from the "app" preferences; missing ones keep their default. */
	public static void load(SharedPreferences preferences) {
		for (Map.Entry<String, SettingBase> entry : prefs.entrySet()) entry.getValue().load(preferences, entry.getKey());
	}

	public static Map getAll() {
		// Callers get the live map itself, not a copy, so changes made through it change the
		// settings.
		return prefs;
	}

	public static Integer getInt(String key) {
		// The unboxed result of a missing key never reaches here, because the lookup or cast fails
		// first.
		return ((IntPref) prefs.get(key)).getValueOrDefault();
	}

	public static boolean getBoolean(String key) {
		return ((BooleanPref) prefs.get(key)).getValueOrDefault();
	}

	public static String getString(String key) {
		// Not cast, so it asks any setting for its string form; a StringPref gives its value, or
		// its default when the value is null.
		return prefs.get(key).getStringValue();
	}

	public static void setInt(String key, int value) {
		((IntPref) prefs.get(key)).setValue(value);
	}

	public static void setBoolean(String key, boolean value) {
		((BooleanPref) prefs.get(key)).setValue(value);
	}

	public static void setString(String key, String value) {
		((StringPref) prefs.get(key)).setValue(value);
	}
}
