/*
 * A boolean setting: load reads it from SharedPreferences by name, with the constructor default as
 * fallback, and getValueOrDefault returns that default until a value is loaded or set.
 */
package com.teldefen;

import android.content.SharedPreferences;

public class BooleanPref extends SettingBase
{
	protected Boolean defaultValue;
	public Boolean value;

	BooleanPref(boolean defaultValue) {
		this.defaultValue = defaultValue;
		this.type = 2;
	}

	@Override
	void load(SharedPreferences preference, String name) {
		this.value = preference.getBoolean(name, this.defaultValue);
	}

	Boolean getValueOrDefault() {
		return this.value == null ? this.defaultValue : this.value;
	}

	void setValue(boolean value) {
		this.value = value;
	}
}
