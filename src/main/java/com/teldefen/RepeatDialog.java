/*
 * Shows the four repeat modes as radio buttons and checks the one for FPService.playSequence. The
 * first pick stores the button's position as the new mode and closes the dialog.
 */
package com.teldefen;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.RadioGroup;

import com.teldefen.direct.R;

/**
 * Picks the repeat mode, FPService.playSequence: 0 next, 1 all, 2 one, 3 stop.
 */
public class RepeatDialog extends Dialog {

	/**
	 * The position in this array is the playSequence value, so the order must match the mode
	 * numbers 0 to 3.
	 */
	private final int[] buttons = {R.id.repeatNext, R.id.repeatAll, R.id.repeatOne, R.id.repeatStop};

	public RepeatDialog(Activity activity) {
		super(activity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.repeatdialog_title);
		setContentView(R.layout.repeat_dialog);

		RadioGroup group = findViewById(R.id.repeatGroup);
		// A playSequence outside 0 to 3 leaves no button checked rather than indexing past the
		// array.
		if (FPService.playSequence >= 0 && FPService.playSequence < buttons.length) group.check(buttons[FPService.playSequence]);

		group.setOnCheckedChangeListener((g, checkedId) -> {
			for (int i = 0; i < buttons.length; i++) {
				if (buttons[i] == checkedId) FPService.playSequence = i;
			}
			dismiss();
		});
	}
}
