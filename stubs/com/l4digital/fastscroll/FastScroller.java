/*
 * A small stand-in for the unavailable L4Digital FastScroll library (com.l4digital.fastscroll),
 * written here. It keeps the library's names for what the app uses (FastScroller.SectionIndexer)
 * and does the work itself: a handle at the right edge of a FastScrollRecyclerView that scrolls
 * the list when dragged and shows the adapter's section text in a bubble beside it.
 */
package com.l4digital.fastscroll;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the handle and section bubble straight onto the RecyclerView's canvas, with the theme
 * accent colour (grey if unset) and fixed sizes. The handle appears on each scroll and hides 1.5
 * seconds later unless a drag is in progress. A touch near the handle at the right edge starts a
 * drag, and the drag jumps the list to the item at the same fraction of its height.
 */
public class FastScroller {

	/** Implemented by an adapter to give the bubble text for a position. */
	public interface SectionIndexer {
		CharSequence getSectionText(int position);
	}

	private static final long HIDE_DELAY_MS = 1500;

	private final RecyclerView recyclerView;
	private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float handleWidth;
	private final float handleHeight;
	private final float touchWidth;
	private final float bubbleRadius;
	private final Runnable hide;
	private boolean visible;
	private boolean dragging;
	private float dragY;
	private int position;

	FastScroller(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
		float density = recyclerView.getResources().getDisplayMetrics().density;
		handleWidth = 6 * density;
		handleHeight = 48 * density;
		touchWidth = 32 * density;
		bubbleRadius = 32 * density;

		int accent = Color.GRAY;
		TypedValue value = new TypedValue();
		if (recyclerView.getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
				&& value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			accent = value.data;
		}
		handlePaint.setColor(accent);
		bubblePaint.setColor(accent);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(28 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);

		hide = () -> {
			visible = false;
			recyclerView.invalidate();
		};
	}

	private boolean canScroll() {
		RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
		return adapter != null && adapter.getItemCount() > 0
				&& recyclerView.computeVerticalScrollRange() > recyclerView.getHeight();
	}

	/** Shows the handle for a while; called when the list scrolls. */
	void show() {
		if (!canScroll()) return;
		visible = true;
		recyclerView.removeCallbacks(hide);
		if (!dragging) recyclerView.postDelayed(hide, HIDE_DELAY_MS);
		recyclerView.invalidate();
	}

	private float handleTop() {
		float height = recyclerView.getHeight();
		if (dragging) {
			return Math.max(0, Math.min(height - handleHeight, dragY - handleHeight / 2));
		}
		int scrollable = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
		float proportion = scrollable > 0 ? (float) recyclerView.computeVerticalScrollOffset() / scrollable : 0;
		return Math.min(1, proportion) * (height - handleHeight);
	}

	void draw(Canvas canvas) {
		if (!visible || !canScroll()) return;
		float right = recyclerView.getWidth();
		float top = handleTop();
		canvas.drawRoundRect(right - handleWidth, top, right, top + handleHeight, handleWidth / 2, handleWidth / 2, handlePaint);

		if (dragging && recyclerView.getAdapter() instanceof SectionIndexer) {
			CharSequence text = ((SectionIndexer) recyclerView.getAdapter()).getSectionText(position);
			if (text != null && text.length() > 0) {
				float cx = right - touchWidth - bubbleRadius;
				float cy = Math.max(bubbleRadius, top + handleHeight / 2);
				canvas.drawCircle(cx, cy, bubbleRadius, bubblePaint);
				canvas.drawText(text.toString(), cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
			}
		}
	}

	/** Handles a touch on the handle; returns true when the event belongs to the scroller. */
	boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN -> {
				float top = handleTop();
				if (visible && canScroll() && event.getX() >= recyclerView.getWidth() - touchWidth
						&& event.getY() >= top - handleHeight / 2 && event.getY() <= top + handleHeight * 1.5F) {
					dragging = true;
					recyclerView.removeCallbacks(hide);
					if (recyclerView.getParent() != null) recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
					scrollTo(event.getY());
					return true;
				}
			}
			case MotionEvent.ACTION_MOVE -> {
				if (dragging) {
					scrollTo(event.getY());
					return true;
				}
			}
			case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
				if (dragging) {
					dragging = false;
					show();
					return true;
				}
			}
		}
		return false;
	}

	private void scrollTo(float y) {
		dragY = y;
		int count = recyclerView.getAdapter().getItemCount();
		float proportion = Math.max(0, Math.min(1, y / recyclerView.getHeight()));
		position = Math.min(count - 1, (int) (proportion * count));
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		if (layoutManager instanceof LinearLayoutManager) {
			((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
		} else {
			recyclerView.scrollToPosition(position);
		}
		recyclerView.invalidate();
	}
}
