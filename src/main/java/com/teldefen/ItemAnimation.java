package com.teldefen;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows a list row from its current height to the height its content needs (the active row
 * expands to show its controls) over the given duration.
 */
class ItemAnimation extends Animation {

	private final View view;
	private final int startHeight;
	private final int endHeight;

	ItemAnimation(View view, int duration) {
		this.view = view;
		startHeight = view.getHeight();
		int width = view.getWidth();
		view.measure(View.MeasureSpec.makeMeasureSpec(width, width > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		endHeight = view.getMeasuredHeight();
		setDuration(duration);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = interpolatedTime < 1.0F
				? startHeight + (int) ((endHeight - startHeight) * interpolatedTime)
				: ViewGroup.LayoutParams.WRAP_CONTENT;
		view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
