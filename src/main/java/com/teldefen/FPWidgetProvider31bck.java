package com.teldefen;

import android.widget.RemoteViews;

import com.teldefen.direct.R;

/**
 * The 3x1 home-screen widget; it works as FPWidgetProvider41reg with its own layout.
 */
public class FPWidgetProvider31bck extends FPWidgetProvider41reg {
	@Override
	int layout() {
		return R.layout.fpwidget31bck;
	}

	@Override
	RemoteViews serviceViews() {
		return FPService.widgetView31bck;
	}
}
