package com.teldefen;

import android.util.SparseArray;
import android.widget.CompoundButton;

/**
 * Ticks or unticks one favourite tag (the check box id is the tag id) for the row's file (action
 * 10) or for the playing track (action 16).
 */
class FolderItemTagCheckListener implements CompoundButton.OnCheckedChangeListener {

	final FolderItemMenuClickListener menuListener;
	final int pos;
	final int actionItemId;
	final SparseArray<String> tagNames;

	FolderItemTagCheckListener(FolderItemMenuClickListener menuListener, int pos, int actionItemId, SparseArray<String> tagNames) {
		this.menuListener = menuListener;
		this.pos = pos;
		this.actionItemId = actionItemId;
		this.tagNames = tagNames;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		String path = actionItemId == 16
				? (String) FPService.getPlaylistRecursive().elementAt(FPService.activeItemInFolder)
				: FPService.folderItems.get(TeldeFenActivity.currentTrackNames.get(pos)).getPath();
		TagDatabase db = new TagDatabase(menuListener.adapter.context);
		if (isChecked)
			db.addEntry(buttonView.getId(), path);
		else
			db.removeEntry(buttonView.getId(), path);
		TeldeFen.log("Tag " + tagNames.get(buttonView.getId()) + (isChecked ? " set on " : " removed from ") + path);
	}
}
