package com.teldefen;

import android.widget.RemoteViews;

import com.teldefen.direct.R;

/**
 * The 5x1 home-screen widget; it works as FPWidgetProvider41reg with its own layout.
 */
public class FPWidgetProvider51bck extends FPWidgetProvider41reg {
	@Override
	int layout() {
		return R.layout.fpwidget51bck;
	}

	@Override
	RemoteViews serviceViews() {
		return FPService.widgetView51bck;
	}
}
