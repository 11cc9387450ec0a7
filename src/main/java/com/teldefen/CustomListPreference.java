package com.teldefen;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

/**
 * List preference holding an integer setting of Prefs under its own key (prefCrossFadeOffset,
 * prefCrossFadeStyle): a chosen entry is stored there at once, since Settings attaches no handler.
 */
public class CustomListPreference extends ListPreference {

	public CustomListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnPreferenceChangeListener((preference, newValue) -> {
			Prefs.setInt(getKey(), Integer.parseInt((String) newValue));
			return true;
		});
	}
}
