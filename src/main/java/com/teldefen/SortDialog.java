package com.teldefen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;

import com.teldefen.direct.R;

/**
 * Picks the list order, stored as prefDefFileSort: 0 by name, 1 newest first, 2 name descending,
 * 3 unsorted. The open folder is then listed again through the ".refresh" broadcast.
 */
public class SortDialog extends Dialog {

	private final int[] buttons = {R.id.sortName, R.id.sortDate, R.id.sortNameDesc, R.id.sortUnsorted};

	public SortDialog(Activity activity) {
		super(activity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.sortdialog_title);
		setContentView(R.layout.sort_dialog);

		RadioGroup group = findViewById(R.id.sortGroup);
		int sort = Prefs.getInt("prefDefFileSort");
		if (sort >= 0 && sort < buttons.length) group.check(buttons[sort]);

		group.setOnCheckedChangeListener((g, checkedId) -> {
			for (int i = 0; i < buttons.length; i++) {
				if (buttons[i] == checkedId) Prefs.setInt("prefDefFileSort", i);
			}
			FPService.savePrefs(getContext());
			getContext().sendBroadcast(new Intent(getContext().getPackageName() + ".refresh"));
			dismiss();
		});
	}
}
