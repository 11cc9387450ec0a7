/*
 * Items gathered by addItem are turned into views only inside show, which builds the whole layout
 * again on each call from the current items and the static colours. It puts a row per item in a
 * LinearLayout, wraps it in a scroller running the same way, and shows it below the anchor. Each
 * row's click handler closes the popup and then hands its item to whatever listener is set at that
 * moment, so the listener can be set before or after show.
 */
package popupmenu;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup of ActionItems shown next to an anchor view, in a row (HORIZONTAL) or a column
 * (VERTICAL). A tap on an item reports it to the listener and closes the popup. The colours are
 * shared by all menus and apply to menus built after they are set.
 */
public class ActionMenu {

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	public interface OnActionSelectedListener {
		void onActionSelected(ActionItem item);
	}

	private static int backgroundColor = 0xFF404040;
	private static int textColor = 0xFFFFFFFF;

	private final Context context;
	private final int orientation;
	private final List<ActionItem> items = new ArrayList<>();
	private final PopupWindow popup;
	private OnActionSelectedListener listener;

	public ActionMenu(Context context, int orientation) {
		this.context = context;
		this.orientation = orientation;
		popup = new PopupWindow(context);
		popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable and outside-touchable, so the popup takes key input and closes on a touch
		// outside it.
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);
	}

	public static void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public static void setTextColor(int color) {
		textColor = color;
	}

	public void addItem(ActionItem item) {
		items.add(item);
	}

	public void setOnActionSelected(OnActionSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * Each call replaces the popup's content view, so items added after one show appear at the
	 * next.
	 */
	public void show(View anchor) {
		int pad = dp(12);
		LinearLayout list = new LinearLayout(context);
		// Any orientation value other than HORIZONTAL gives a column.
		list.setOrientation(orientation == HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

		for (ActionItem item : items) {
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(pad, pad, pad, pad);
			if (item.getIcon() != 0) {
				ImageView icon = new ImageView(context);
				icon.setImageResource(item.getIcon());
				row.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));
			}
			TextView title = new TextView(context);
			title.setText(item.getTitle());
			title.setTextColor(textColor);
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			// The gap between icon and title is set only when an icon precedes the title; with no
			// icon the text starts at the row's own padding.
			title.setPadding(item.getIcon() != 0 ? pad : 0, 0, 0, 0);
			row.addView(title);
			// The popup is dismissed before the listener runs, and the listener field is read at
			// tap time, not when the row was built.
			row.setOnClickListener(v -> {
				popup.dismiss();
				if (listener != null) listener.onActionSelected(item);
			});
			list.addView(row);
		}

		// The scroller matches the list direction, so a long row scrolls sideways and a long
		// column scrolls up and down.
		ViewGroup scroller = orientation == HORIZONTAL ? new HorizontalScrollView(context) : new ScrollView(context);
		scroller.addView(list);
		popup.setContentView(scroller);
		popup.setBackgroundDrawable(new ColorDrawable(backgroundColor));
		popup.showAsDropDown(anchor);
	}

	public void dismiss() {
		popup.dismiss();
	}

	private int dp(int value) {
		// Converts dp to pixels, rounding: dp(24) at density 1.5 gives 36.
		return Math.round(value * context.getResources().getDisplayMetrics().density);
	}
}
