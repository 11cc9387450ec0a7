/*
 * Keeps at most one progress dialog in a static field; it is built in code as a spinner next to a
 * line of black text. show only builds and shows a dialog when none is held, so a second call with
 * other text leaves the first dialog and its text in place. dismiss closes the dialog and forgets
 * it, while clearReference only forgets it. After showing, the window is resized to wrap its
 * content.
 */
package com.teldefen;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public abstract class LoadingDialog {

	private static AlertDialog dialog;

	public static void dismiss()
	{
		// The field is set to null after dismissing so the next show builds a new dialog.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	public static boolean isShowing()
	{
		// Reports false when no dialog is held, even if one was left on screen after
		// clearReference.
		if (dialog != null)
			return dialog.isShowing();

		return false;
	}

	/**
	 * Drops the reference without dismissing the dialog, so the next show builds a new one.
	 */
	public static void clearReference()
	{
		dialog = null;
	}

	public static void show(Context context, String text)
	{
		if (dialog == null) {
			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setPadding(30, 30, 30, 30);
			ll.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llParam.gravity = Gravity.CENTER;
			ll.setLayoutParams(llParam);

			ProgressBar progressBar = new ProgressBar(context);
			progressBar.setIndeterminate(true);
			progressBar.setPadding(0, 0, 30, 0);
			progressBar.setLayoutParams(llParam);

			llParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llParam.gravity = Gravity.CENTER;
			TextView tvText = new TextView(context);
			tvText.setText(text);
			tvText.setTextColor(Color.parseColor("#000000"));
			tvText.setTextSize(20);
			tvText.setLayoutParams(llParam);

			ll.addView(progressBar);
			ll.addView(tvText);

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// Cancelable, so the user can close it; the field stays set until dismiss or
			// clearReference.
			builder.setCancelable(true);
			builder.setView(ll);

			dialog = builder.create();
			dialog.show();

			// getWindow can be null. The attributes are copied first so only width and height
			// change.
			if (dialog.getWindow() != null) {
				WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
				layoutParams.copyFrom(dialog.getWindow().getAttributes());
				layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
				layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				dialog.getWindow().setAttributes(layoutParams);
			}
		}
	}

}
