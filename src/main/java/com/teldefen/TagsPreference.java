/*
 * Dialog preference that shows the tags settings layout; it listens to its own changes and accepts
 * every new value, since onPreferenceChange always returns true.
 */
package com.teldefen;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;

import com.teldefen.direct.R;

public class TagsPreference extends DialogPreference
		implements Preference.OnPreferenceChangeListener
{
	public TagsPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		setDialogLayoutResource(R.layout.settings_tags);
		setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		return true;
	}
}
