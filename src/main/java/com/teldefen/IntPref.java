/*
 * An int setting tagged type 1: load reads it from SharedPreferences by name, with the constructor
 * default as fallback, and getValueOrDefault returns that default while value is still null.
 */
package com.teldefen;

import android.content.SharedPreferences;

public class IntPref extends SettingBase
{
	protected Integer defaultValue;
	private Integer value = null;

	IntPref(int defaultValue) {
		this.defaultValue = defaultValue;
		this.type = 1;
	}

	@Override
	void load(SharedPreferences preference, String name) {
		this.value = preference.getInt(name, this.defaultValue);
	}

	Integer getValueOrDefault() {
		return this.value == null ? this.defaultValue : this.value;
	}

	void setValue(int value) {
		this.value = value;
	}
}
