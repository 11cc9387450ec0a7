/*
 * Holds one string setting: the loaded or set value, falling back to the default.
 */
package com.teldefen;

import android.content.SharedPreferences;

/**
 * String setting. Type 0 marks it as string.
 */
public class StringPref extends SettingBase
{
	protected String defaultValue;
	private String value = null;

	StringPref(String defaultValue) {
		this.defaultValue = defaultValue;
		this.type = 0;
	}

	@Override
	void load(SharedPreferences preference, String name) {
		// A key absent from the preferences gets the default here.
		this.value = preference.getString(name, this.defaultValue);
	}

	@Override
	String getStringValue() {
		// A null value, whether before load or after setValue(null), reads as the default.
		return this.value == null ? this.defaultValue : this.value;
	}

	void setValue(String value) {
		this.value = value;
	}
}
