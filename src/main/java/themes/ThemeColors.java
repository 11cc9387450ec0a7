package themes;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Theme colours of the current context.
 */
public class ThemeColors {

	/**
	 * Returns the colour the context's theme gives the attribute (e.g. R.attr.colorPrimary), or
	 * defaultColor when the theme does not set it.
	 */
	public static int getColor(Context context, int attr, int defaultColor) {
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		try {
			return a.getColor(0, defaultColor);
		} finally {
			a.recycle();
		}
	}
}
