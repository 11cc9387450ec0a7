/*
 * A small stand-in for the unavailable L4Digital FastScroll library (com.l4digital.fastscroll),
 * written here. A RecyclerView with a fast-scroll handle at its right edge (see FastScroller):
 * dragging the handle scrolls the list, and the bubble shows the adapter's section text when the
 * adapter implements FastScroller.SectionIndexer.
 */
package com.l4digital.fastscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class FastScrollRecyclerView extends RecyclerView {

	private final FastScroller fastScroller;

	public FastScrollRecyclerView(Context context) {
		this(context, null);
	}

	public FastScrollRecyclerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FastScrollRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		fastScroller = new FastScroller(this);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		fastScroller.draw(canvas);
	}

	@Override
	public void onScrolled(int dx, int dy) {
		super.onScrolled(dx, dy);
		fastScroller.show();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return fastScroller.onTouchEvent(event) || super.dispatchTouchEvent(event);
	}
}
