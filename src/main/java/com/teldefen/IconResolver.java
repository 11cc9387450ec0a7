package com.teldefen;

import android.content.res.Resources;

/**
 * Maps an icon to the one drawn for the chosen UI layout (prefUILayout). The white (3) and red (4)
 * layouts use the drawable named like the icon plus "_white" or "_red" when the app has one; every
 * other icon is drawn as it is.
 */
public class IconResolver {

	public static int resolve(int drawableId) {
		int layout = Prefs.getInt("prefUILayout");
		if (layout != 3 && layout != 4) return drawableId;
		Resources res = TeldeFen.getAppContext().getResources();
		int variant = res.getIdentifier(res.getResourceEntryName(drawableId) + (layout == 3 ? "_white" : "_red"),
				"drawable", res.getResourcePackageName(drawableId));
		return variant != 0 ? variant : drawableId;
	}
}
