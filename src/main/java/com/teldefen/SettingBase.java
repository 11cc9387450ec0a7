package com.teldefen;

import android.content.SharedPreferences;

/**
 * One named setting of Prefs. type: 0 string, 1 int, 2 boolean.
 */
public abstract class SettingBase
{
	int type;

	abstract void load(SharedPreferences preference, String name);

	String getStringValue() {
		return null;
	}
}
