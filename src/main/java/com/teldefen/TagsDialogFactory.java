/*
 * Creates the tag dialog fragment for a preference key. On binding it adds one ticked check box
 * per tag read from TagDatabase, using the tag id as the view id. When the dialog is confirmed,
 * each box left unticked has its tag deleted by that id.
 */
package com.teldefen;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.teldefen.direct.R;

/**
 * Builds the dialog of TagsPreference: one check box per favourite tag; a tag unticked there is
 * deleted when the dialog is confirmed (only while prefAllowDeleting is "on").
 */
public class TagsDialogFactory {

	public static TagsDialog newInstance(String key) {
		final TagsDialog fragment = new TagsDialog();
		final Bundle b = new Bundle(1);
		// PreferenceDialogFragmentCompat reads the "key" argument to find the preference it
		// belongs to.
		b.putString("key", key);
		fragment.setArguments(b);
		return fragment;
	}

	public static class TagsDialog extends PreferenceDialogFragmentCompat {
		LinearLayout tagsList;

		@Override
		protected void onBindDialogView(View view) {
			super.onBindDialogView(view);
			tagsList = view.findViewById(R.id.tagsList);
			SparseArray<String> tags = new TagDatabase(view.getContext()).getTags();
			for (int i = 0; i < tags.size(); i++) {
				CheckBox cb = new CheckBox(view.getContext());
				// The tag id doubles as the view id so onDialogClosed can delete the tag without
				// another lookup.
				cb.setId(tags.keyAt(i));
				cb.setText(tags.valueAt(i));
				cb.setChecked(true);
				// Disabled boxes cannot be unticked, so with prefAllowDeleting other than "on"
				// confirming deletes nothing.
				cb.setEnabled(Prefs.getString("prefAllowDeleting").equals("on"));
				tagsList.addView(cb);
			}
		}

		@Override
		public void onDialogClosed(boolean positiveResult) {
			// Cancelling, or closing before the view was bound, changes nothing.
			if (!positiveResult || tagsList == null) return;
			TagDatabase db = new TagDatabase(tagsList.getContext());
			for (int i = 0; i < tagsList.getChildCount(); i++) {
				CheckBox cb = (CheckBox) tagsList.getChildAt(i);
				// deleteTags also removes the tag's file entries.
				if (!cb.isChecked()) db.deleteTags(cb.getId());
			}
		}
	}
}
