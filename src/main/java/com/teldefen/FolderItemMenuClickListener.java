/*
 * Builds and handles the per-row popup menu of the file list. On a click it reads the row's
 * position and path from the parent view's tag, looks up the MediaItem, and fills an ActionMenu
 * with actions chosen by item kind (folder, tag, playlist or file) and by whether the item is the
 * one playing. The selection listener dispatches on the numeric action id to move, copy, tag,
 * share, restart, delete, batch delete, queue, shortcut removal or tag export. These actions read
 * and write static state on FPService, TeldeFenActivity and TeldeFen. The delete branches store
 * the target in TeldeFen.selectedFile before showing a confirmation, and the dialog callbacks read
 * it from there. Track deletions try File.delete, then a DocumentFile, and on Android 11 and later
 * a MediaStore delete request.
 */
package com.teldefen;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.IntentSenderRequest;
import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.teldefen.direct.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import popupmenu.ActionItem;
import popupmenu.ActionMenu;

	/**
	 * Click listener attached to a row's menu button; one instance serves the adapter it is built
	 * with.
	 */
	class FolderItemMenuClickListener implements View.OnClickListener {

		/**
		 * Gives access to the hosting activity, its context, launchers and play button listener,
		 * and the slot where the tag dialog is stored.
		 */
		final TeldeFenActivity.FileListAdapter adapter;

		FolderItemMenuClickListener(TeldeFenActivity.FileListAdapter fileListAdapter) {
			this.adapter        = fileListAdapter;
		}

		@Override
		public void onClick(View v) {
			
			// The clicked view is a child of the row, so the ItemViewHolder is read from the
			// parent's tag; pos indexes TeldeFenActivity.currentTrackNames and itemPath is the
			// row's own path.
			TeldeFenActivity.FileListAdapter.ItemViewHolder itemViewHolder = (TeldeFenActivity.FileListAdapter.ItemViewHolder) ((View) v.getParent()).getTag();
			final int pos = itemViewHolder.position;
			final String itemPath = itemViewHolder.path;
			
			try {
				// Colours are set through static ActionMenu calls before the menu is built, so
				// they are in place when this menu is shown.
				ActionMenu.setBackgroundColor(Color.DKGRAY);
				ActionMenu.setTextColor(Color.WHITE);
				// The numeric first argument is the action id that the selection listener below
				// switches on. Each item built here pairs one id with a label and icon.
				final ActionItem noActionItem = new ActionItem(0, v.getContext().getResources().getString(R.string.popup_actionitem_noaction));
				final ActionItem moveFileItem = new ActionItem(3, v.getContext().getResources().getString(R.string.popup_actionitem_movefile), R.drawable.menu_file_move);
				final ActionItem replayFolderItem = new ActionItem(4, v.getContext().getResources().getString(R.string.popup_actionitem_replayfolder), R.drawable.menu_restart);
				final ActionItem deletePlayingFileItem = new ActionItem(5, v.getContext().getResources().getString(R.string.popup_actionitem_deleteplayingfile), R.drawable.menu_delete);
				final ActionItem deleteFolderItem = new ActionItem(6, v.getContext().getResources().getString(R.string.popup_actionitem_deletefolder), R.drawable.menu_delete);
				final ActionItem deleteFileItem = new ActionItem(7, v.getContext().getResources().getString(R.string.popup_actionitem_deletefile), R.drawable.menu_delete);
				final ActionItem shareFileItem = new ActionItem(8, v.getContext().getResources().getString(R.string.popup_actionitem_share), R.drawable.menu_share);
				final ActionItem sharePlayingFileItem = new ActionItem(9, v.getContext().getResources().getString(R.string.popup_actionitem_share), R.drawable.menu_share);
				final ActionItem tagItem = new ActionItem(10, v.getContext().getResources().getString(R.string.popup_actionitem_tag), R.drawable.menu_tag);
				final ActionItem deleteTagItem = new ActionItem(11, v.getContext().getResources().getString(R.string.popup_actionitem_deletetag), R.drawable.menu_delete);
				final ActionItem batchDeleteItem = new ActionItem(12, v.getContext().getResources().getString(R.string.popup_actionitem_batchdelete), R.drawable.ic_action_play_and_delete);
				final ActionItem addToQueueItem = new ActionItem(13, v.getContext().getResources().getString(R.string.popup_actionitem_add2queue), R.drawable.menu_add2queue);
				final ActionItem deleteShortcutItem = new ActionItem(14, v.getContext().getResources().getString(R.string.popup_actionitem_deletefoldershortcut), R.drawable.menu_delete);

				final ActionItem copyFileItem = new ActionItem(15, v.getContext().getResources().getString(R.string.popup_actionitem_copyfile), R.drawable.menu_file_copy);
				final ActionItem tagPlayingFileItem = new ActionItem(16, v.getContext().getResources().getString(R.string.popup_actionitem_tag), R.drawable.menu_file_copy);
				final ActionItem exportTagsItem = new ActionItem(17, v.getContext().getResources().getString(R.string.popup_actionitem_exporttag), R.drawable.menu_exporttag);
				final ActionItem addFolderToQueueItem = new ActionItem(18, v.getContext().getResources().getString(R.string.popup_actionitem_add2queue), R.drawable.menu_add2queue);



				final ActionMenu optionsMenu = new ActionMenu(v.getContext(), ActionMenu.VERTICAL);
						
	    				
	    		// folderItems is keyed by the display names in currentTrackNames; a row whose name
	    		// no longer maps to an item gets no menu at all.
	    		MediaItem folderItem = FPService.folderItems.get(TeldeFenActivity.currentTrackNames.get(pos));
	    		
	    		if (folderItem == null) return;

	    		if (folderItem.isFolder()) {
	    			// Playing-file actions appear only when this folder is the active item and the
	    			// listing shown is the one playback runs in. Otherwise ordinary folder actions
	    			// apply.
	    			if (folderItem.getPath().equals(FPService.activeItemPath) && FPService.path.equals(FPService.playingInPath)) {
						optionsMenu.addItem(deletePlayingFileItem);
						optionsMenu.addItem(sharePlayingFileItem);
						optionsMenu.addItem(replayFolderItem);
						optionsMenu.addItem(batchDeleteItem);
						optionsMenu.addItem(tagPlayingFileItem);
					} else {
	    				// At the root path "/", a plain folder gets only the no-action item.
	    				// Shortcuts always get the shortcut-delete action, even at root.
	    				if (!FPService.path.equals("/") || folderItem.isShortcut) {
	    					if (!folderItem.isShortcut) {
	    						optionsMenu.addItem(deleteFolderItem);
	    						optionsMenu.addItem(addFolderToQueueItem);
	    					} else {
	    						optionsMenu.addItem(deleteShortcutItem);
	    					}
						}  else optionsMenu.addItem(noActionItem);
					}
	    			
	    			} else if (folderItem.isTag()) {
	    				optionsMenu.addItem(deleteTagItem);
						optionsMenu.addItem(exportTagsItem);
	    			} else if (folderItem.isPlaylist()) {
						optionsMenu.addItem(deleteFileItem);
					}
	    			else {
						// Inside an .m3u listing only add-to-queue is offered; delete, share,
						// move, copy and tag are withheld.
						if (!FPService.path.endsWith(".m3u")) {
							optionsMenu.addItem(deleteFileItem);
							optionsMenu.addItem(shareFileItem);
							optionsMenu.addItem(moveFileItem);
							optionsMenu.addItem(copyFileItem);
							optionsMenu.addItem(tagItem);
						}
                        optionsMenu.addItem(addToQueueItem);
	    			}
	    		
	    		// The selection listener is attached after show; this works because a selection
	    		// can only come from a later tap.
	    		optionsMenu.show(v);
	    		
		    	optionsMenu.setOnActionSelected(actionItem -> {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(TeldeFen.getMainActivity());
					// The item is looked up again at selection time, because the list may have
					// been rebuilt since the menu opened; if the name no longer resolves, nothing
					// happens.
					MediaItem fi = FPService.folderItems.get(TeldeFenActivity.currentTrackNames.get(pos));

					if (fi == null) return;

					final int actionItemId = actionItem.getId();
					if (actionItemId == 3) {
						// Moving is gated by the same prefAllowDeleting preference as deleting.
						// The file travels to FileDialog through TeldeFen.selectedFile, and
						// moveLauncher receives the result.
						if (Prefs.getString("prefAllowDeleting").equals("on")) {
							TeldeFen.selectedFile = fi.getFile();

							Intent i = new Intent(TeldeFen.getMainActivity().getBaseContext(), FileDialog.class);
							adapter.activity.moveLauncher.launch(i);

						} else {
							alertDialog.setMessage(R.string.popup_deletedisabled);
							alertDialog.setPositiveButton("OK", FolderItemMenuClickListener::ignoreMoveDisabled);
							alertDialog.show();
						}
					}

					if (actionItemId == 15) {
						// Copy needs no preference check; it uses the same selectedFile hand-off,
						// with copyLauncher handling the result.
						TeldeFen.selectedFile = fi.getFile();

						Intent i = new Intent(TeldeFen.getMainActivity().getBaseContext(), FileDialog.class);
						adapter.activity.copyLauncher.launch(i);

					}
					
					// Id 10 tags the clicked file, and id 16 tags the track playing in the active
					// folder, at activeItemInFolder in the recursive playlist.
					if (actionItemId == 10 || actionItemId == 16) {
						alertDialog.setNeutralButton("OK", FolderItemMenuClickListener::ignoreTagChoice);

						AlertDialog alert = alertDialog.create();
						final LayoutInflater factory = alert.getLayoutInflater();

						final View tagSettingsView = factory.inflate(R.layout.assign_tags, null);
						final LinearLayout tagSelectionView = (LinearLayout) tagSettingsView.findViewById(R.id.tagChooser);

						// tagNames maps tag id to name; tagIds holds the ids already assigned to
						// the target, and these decide which boxes start checked.
						final SparseArray<String> tagNames = new TagDatabase(adapter.context).getTags();
						final ArrayList<Long> tagIds = actionItemId == 16 ? new TagDatabase(adapter.context).getTagIds((String) FPService.getPlaylistRecursive().elementAt(FPService.activeItemInFolder)) : new TagDatabase(adapter.context).getTagIds(fi.getPath());

						for (int i = 0; i < tagNames.size(); i++) {
							TableRow r = new TableRow(TeldeFen.getMainActivity());
							// Row and checkbox take the tag's id, so a checkbox id is the tag id
							// its listener works with. The cast to long matches the element type
							// of tagIds.
							r.setId(tagNames.keyAt(i));
							r.setLayoutParams(new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

							CheckBox cb = new CheckBox(TeldeFen.getMainActivity());
							cb.setId(tagNames.keyAt(i));
							cb.setText(tagNames.valueAt(i));
							if (tagIds.contains((long) tagNames.keyAt(i))) cb.setChecked(true);

							// Each checkbox gets its own listener carrying pos, the action id and
							// the name map. That lets it resolve the same target (clicked item or
							// playing track) when toggled.
							cb.setOnCheckedChangeListener(new FolderItemTagCheckListener(FolderItemMenuClickListener.this, pos, actionItemId, tagNames));
							r.addView(cb);
							tagSelectionView.addView(r);
						}

						alertDialog.setView(tagSettingsView);

						// The shown dialog is stored on the adapter, not only in this local scope.
						adapter.dialog = alertDialog.show();

					}

					if (actionItemId == 8) {
						Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("application/octet-stream");
						// The authority string must match the FileProvider declared for the app.
						// The read-grant flag lets the receiving app open the content URI.
						Uri uri = FileProvider.getUriForFile(v.getContext(), "com.teldefen.direct.contentprovider", FPService.folderItems.get(TeldeFenActivity.currentTrackNames.get(pos)).getFile());
						shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
						TeldeFen.getMainActivity().startActivity(Intent.createChooser(shareIntent, v.getContext().getResources().getString(R.string.sharewith)));

					}

					if (actionItemId == 9) {
						Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("application/octet-stream");
						// Shares the playing track by path from the recursive playlist rather than
						// the clicked row's item.
						Uri uri = FileProvider.getUriForFile(v.getContext(), "com.teldefen.direct.contentprovider", new File((String) FPService.getPlaylistRecursive().elementAt(FPService.activeItemInFolder)));
						shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
						TeldeFen.getMainActivity().startActivity(Intent.createChooser(shareIntent, v.getContext().getResources().getString(R.string.sharewith)));

					}
					if (actionItemId == 4) {
						// Restart: the player is stopped and the song position reset before the
						// play button listener runs with the same view. It then begins the folder
						// from the start.
						TeldeFenActivity.FileListAdapter.ItemViewHolder clickedHolder = (TeldeFenActivity.FileListAdapter.ItemViewHolder) ((View) v.getParent()).getTag();
						if ((FPService.mediaPlayer != null && FPService.mediaPlayer.isPlaying())) {
							TeldeFen.log("stopping at actionID 4");
							FPService.mediaPlayer.stop(false);
							TeldeFen.fpService.notifyScrobblerStopped(false);
						}
						FPService.songPosition = 0;
						TeldeFen.log("songpos reset 5");

						// currentItem is cleared only for a row not marked inactive; an inactive
						// row keeps its current item for the play listener.
						if (!clickedHolder.isInactive) {
							FPService.currentItem = null;
						}
						adapter.playButtonListener.onClick(v);
					}
					if (actionItemId == 5) {
						if (FPService.activeItems.get(FPService.activeItemPath) != null) {
							// Bounds check: with a playlist of 5, indices 0 to 4 pass and 5 or -1
							// do not, so elementAt cannot throw here.
							if (FPService.activeItemInFolder >= 0 && FPService.getPlaylistRecursive().size() > FPService.activeItemInFolder) {
								TeldeFen.selectedFile = new File((String) FPService.getPlaylistRecursive().elementAt(FPService.activeItemInFolder));
								if (!TeldeFen.selectedFile.exists()) return;

								String fileName = TeldeFen.selectedFile.getName();

								// Deletion is offered when deleting is allowed and at least one of
								// the two players is idle. When both play, a crossfade message is
								// shown instead.
								if (Prefs.getString("prefAllowDeleting").equals("on") && FPService.mediaPlayer != null && (!FPService.mediaPlayer.player1.isPlaying() || !FPService.mediaPlayer.player2.isPlaying())) {
									alertDialog.setMessage(v.getContext().getResources().getString(R.string.popup_delete) + " \"" + fileName + "\" ?");
									alertDialog.setPositiveButton("OK", FolderItemMenuClickListener.this::deletePlayingTrack);
									alertDialog.setNegativeButton(R.string.popup_actuallyno, FolderItemMenuClickListener::cancelPlayingFileDelete);
								} else if (FPService.mediaPlayer != null && FPService.mediaPlayer.player1.isPlaying() && FPService.mediaPlayer.player2.isPlaying()) {
									alertDialog.setMessage(R.string.popup_crossfadinginprogress);
									alertDialog.setPositiveButton("OK", FolderItemMenuClickListener::ignoreCrossfadeInProgress);
								} else {
									alertDialog.setMessage(R.string.popup_deletedisabled);
									alertDialog.setPositiveButton("OK", FolderItemMenuClickListener::ignorePlayingDeleteDisabled);
								}

								// On Android 11 and later with deleting allowed, the dialog is
								// shown and its positive button clicked in code, so the chosen
								// positive handler runs at once. For the delete case the system's
								// MediaStore confirmation then asks the user.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Prefs.getString("prefAllowDeleting").equals("on")) {
									AlertDialog ad = alertDialog.show();
									ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
								} else {
									alertDialog.show();
								}
							}

						}
					}
					if (actionItemId == 6) {
						TeldeFen.selectedFile = FPService.folderItems.get(TeldeFenActivity.currentTrackNames.get(pos)).getFile();
						String dirName = TeldeFen.selectedFile.getName();
						// If the folder about to be deleted is the active item, playback stops and
						// activeItemPath is cleared here, before the user answers the dialog.
						if (FPService.folderItems.get(FPService.activeItemPath) != null && FPService.folderItems.get(FPService.activeItemPath).getPath().equals(TeldeFen.selectedFile.getPath())) { // stop playback
							if (FPService.mediaPlayer != null && FPService.mediaPlayer.isPlaying()) {
								TeldeFen.log("stopping at actionID 6");

								FPService.mediaPlayer.stop(false);
								TeldeFen.fpService.notifyScrobblerStopped(true);
							}
							FPService.activeItemPath = ""; // clear active item
						}
						if (Prefs.getString("prefAllowDeleting").equals("on")) {
							alertDialog.setMessage(v.getContext().getResources().getString(R.string.popup_deletewarning1) + "\n" + "\"" + dirName + "\"" + "\n" + v.getContext().getResources().getString(R.string.popup_deletewarning2));
							alertDialog.setPositiveButton(R.string.popup_yes, FolderItemMenuClickListener.this::deleteFolder);
							alertDialog.setNegativeButton(R.string.popup_nooo, FolderItemMenuClickListener::cancelFolderDelete);
						} else {
							alertDialog.setMessage(R.string.popup_deletedisabled);
							alertDialog.setPositiveButton("OK", FolderItemMenuClickListener::ignoreFolderDeleteDisabled);
						}
						alertDialog.show();
					}
					if (actionItemId == 11) {
						// tagId is read now and captured in the lambda, because a method reference
						// cannot pass this extra value to deleteTagsAndRefresh.
						final long tagId = FPService.folderItems.get(TeldeFenActivity.currentTrackNames.get(pos)).getTagId();

						if (Prefs.getString("prefAllowDeleting").equals("on")) {
							alertDialog.setMessage(v.getContext().getResources().getString(R.string.popup_deletewarning_tags));
							alertDialog.setPositiveButton(R.string.popup_yes, (dialog, which) -> FolderItemMenuClickListener.this.deleteTagsAndRefresh(tagId, dialog, which));
							alertDialog.setNegativeButton(R.string.popup_nooo, FolderItemMenuClickListener::cancelTagsDelete);
						} else {
							alertDialog.setMessage(R.string.popup_deletedisabled);
							alertDialog.setPositiveButton("OK", FolderItemMenuClickListener::ignoreDeleteTagsDisabled);
						}
						alertDialog.show();
					}
					if (actionItemId == 7) {
						// Uses itemPath from the row's holder as the key, not the name at pos; a
						// missing file ends the action silently.
						TeldeFen.selectedFile = FPService.folderItems.get(itemPath).getFile();
						if (!TeldeFen.selectedFile.exists()) return;
						String fileName = TeldeFen.selectedFile.getName();
						if (Prefs.getString("prefAllowDeleting").equals("on")) {
							alertDialog.setMessage(v.getContext().getResources().getString(R.string.popup_delete) + " " + fileName + " ?");
							alertDialog.setPositiveButton("OK", FolderItemMenuClickListener.this::deleteTrack);
							alertDialog.setNegativeButton(R.string.popup_nooo, FolderItemMenuClickListener::cancelTrackDelete);
						} else {
							alertDialog.setMessage(R.string.popup_deletedisabled);
							alertDialog.setPositiveButton("OK", FolderItemMenuClickListener::ignoreTrackDeleteDisabled);
						}

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Prefs.getString("prefAllowDeleting").equals("on")) {
							AlertDialog ad = alertDialog.show();
							ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
						} else {
							alertDialog.show();
						}
                    }
                    if (actionItemId == 12) {
							// Order of checks: a non-pro user sees the pro message; a pro user
							// with nothing playing is asked to start playback; a pro user while
							// playing but with deleting disabled sees the disabled message.
							if (Prefs.getString("prefAllowDeleting").equals("on") && FPService.mediaPlayer.isPlaying() && TeldeFen.isPro) {
							TeldeFenActivity.showBatchDelete(adapter.activity);
						} else
							if (!FPService.mediaPlayer.isPlaying() && TeldeFen.isPro) {
								alertDialog.setMessage(R.string.popup_startplaybackfirst);
								alertDialog.setPositiveButton("OK", FolderItemMenuClickListener::ignoreStartPlaybackFirst);
								alertDialog.show();
						} else if (!TeldeFen.isPro) {
							alertDialog.setMessage(Html.fromHtml(v.getContext().getResources().getString(R.string.popup_needprotobatchdelete)));
							alertDialog.setPositiveButton("OK", FolderItemMenuClickListener::ignoreProBatchDelete);
							AlertDialog a = alertDialog.show();
							// The message TextView exists only once the dialog is shown. The
							// LinkMovementMethod makes the HTML link in it clickable.
							TextView t = (TextView) a.findViewById(android.R.id.message);
							t.setMovementMethod(LinkMovementMethod.getInstance());
						} else {
							alertDialog.setMessage(R.string.popup_deletedisabled);
							alertDialog.setPositiveButton("OK", FolderItemMenuClickListener::ignoreBatchDeleteDisabled);
							alertDialog.show();
						}
					}
					if (actionItemId == 13) {
							// Non-pro users are limited by queue size: with 3 entries the add is
							// refused, with 2 it goes through, making 3.
							if (!TeldeFen.isPro && FPService.queue != null && FPService.queue.size() > 2) {
								alertDialog.setMessage(Html.fromHtml(v.getContext().getResources().getString(R.string.popup_limited_pro) + " <a href=\"https://play.google.com/store/apps/details?id=com.folderplayerpro\">Folder Player Pro</a>"));
								alertDialog.setNegativeButton(R.string.fd_cancel, FolderItemMenuClickListener::ignoreQueueLimitCancel).show();
							} else {

								if (FPService.queue == null)
									FPService.queue = new Vector<>();

								MediaItem track = FPService.folderItems.get(TeldeFenActivity.currentTrackNames.get(pos));
								// The MediaItem itself is queued, and the queue Vector is created
								// on first use.
								FPService.queue.addElement(track);

								adapter.activity.notifyListChanged();
								Toast.makeText(v.getContext(), "Added to Queue", Toast.LENGTH_SHORT).show();

								// The player is created if absent. If it has not started and the
								// service exists, playNextSong starts playback, which can take its
								// next track from the queue.
								if (FPService.mediaPlayer == null)
									FPService.mediaPlayer = new CrossFadePlayer(v.getContext());

								if (!FPService.mediaPlayer.started && TeldeFen.fpService != null) {
									TeldeFen.fpService.playNextSong(false);
								}
							}
					}
						if (actionItemId == 14) {
							MediaItem shortcut = FPService.folderItems.get(TeldeFenActivity.currentTrackNames.get(pos));

							// After the shortcut is removed, the home folder is listed again and
							// the row names rebuilt. This keeps pos-based lookups in line with
							// what the list shows.
							FPService.dirShortcuts.remove(shortcut);

							try {
								FPService.folderItems = TeldeFen.listFolder(adapter.context, Prefs.getString("prefHomeDir"), TeldeFen.tagsEnabled, 15);
								TeldeFenActivity.currentTrackNames = new ArrayList<>(FPService.folderItems.keySet());
							} catch (Exception e) {
								TeldeFen.log(e.getMessage());
							}

							adapter.activity.notifyListChanged();
							// Shortcuts are saved after the list refresh, so a listing failure,
							// which is only logged, still leaves the removal persisted.
							FPService.saveDirShortcuts(v.getContext());
					}
					if (actionItemId == 17) {
						adapter.activity.exportTags();
					}
					if (actionItemId == 18) {
						// Same non-pro queue size limit as id 13. Here the folder's item is queued
						// and its tracks are gathered into folderQueue under the folder path.
						if (!TeldeFen.isPro && FPService.queue != null && FPService.queue.size() > 2) {
							alertDialog.setMessage(Html.fromHtml(v.getContext().getResources().getString(R.string.popup_limited_pro) + " <a href=\"https://play.google.com/store/apps/details?id=com.folderplayerpro\">Folder Player Pro</a>"));
							alertDialog.setNegativeButton(R.string.fd_cancel, FolderItemMenuClickListener::ignoreQueueLimitAdd).show();
						} else {

							if (FPService.queue == null)
								FPService.queue = new Vector<>();

							MediaItem track = FPService.folderItems.get(TeldeFenActivity.currentTrackNames.get(pos));
							FPService.queue.addElement(track);

							// handler.post hands the work straight back to the main looper, so the
							// folder load itself runs on the main thread. The executor thread only
							// posts it, then ends, since the executor is shut down once given the task.
							ExecutorService executor = Executors.newSingleThreadExecutor();
							Handler handler = new Handler(Looper.getMainLooper());

							// load the folder's tracks and remember them for the queue
							executor.execute(() -> handler.post(() -> {
								try {
									// The item is resolved by pos when the posted task runs, not
									// when the menu action ran.
									final MediaItem item = FPService.folderItems.get(TeldeFenActivity.currentTrackNames.get(pos));

									String path = item.getPath();
									if (FPService.folderQueue == null)
										FPService.folderQueue = new HashMap<>();

									// collectTracks fills TeldeFen.collectedTracks for this path,
									// and the lines below consume that list.
									TeldeFen.collectTracks(path);
									// collectedTracks is a shared field. It is reversed, stored under
									// the folder path, and then the field is nulled so it no
									// longer refers to the stored list.
									Collections.reverse(TeldeFen.collectedTracks);

									FPService.folderQueue.put(path, TeldeFen.collectedTracks);
									TeldeFen.collectedTracks = null;
								} catch (InterruptedException e) {
									throw new RuntimeException(e);
								}
							}));
							// shutdown takes no new tasks but lets the one already submitted run.
							executor.shutdown();

							// The refresh and toast run without waiting for the posted folder
							// load, so folderQueue may not yet hold this folder's tracks.
							adapter.activity.notifyListChanged();
							Toast.makeText(v.getContext(), "Added to Queue", Toast.LENGTH_SHORT).show();
						}
					}
					
		    	});   
			} catch (Exception e) {
				// This catch covers only building and showing the menu; exceptions inside the
				// selection listener run later and are not caught here.
				TeldeFen.log(e.getMessage());
			}
			
			}

		/**
		 * Empty handlers for OK buttons; the dialog closes on its own when a button is pressed, so
		 * nothing more is needed.
		 */
		private static void ignoreTagChoice(DialogInterface dialog, int which) {
		}

		/**
		 * A failed tag deletion is only logged; the home folder is still listed again and the row
		 * names rebuilt before the list is refreshed.
		 */
		private void deleteTagsAndRefresh(long tagId, DialogInterface dialog, int which) {
			try {
			    new TagDatabase(adapter.context).deleteTags(tagId);
		    } catch (Exception e) {
                TeldeFen.log(e.getMessage());
            }

			try {
				FPService.folderItems = TeldeFen.listFolder(adapter.context, Prefs.getString("prefHomeDir"), TeldeFen.tagsEnabled, 15);
				TeldeFenActivity.currentTrackNames = new ArrayList<>(FPService.folderItems.keySet());
			} catch (Exception e) {
				TeldeFen.log(e.getMessage());
			}


			adapter.activity.notifyListChanged();
		}

		private static void cancelTagsDelete(DialogInterface dialog, int which) {
			// Explicit cancel for the "no" answer of the tag deletion warning.
			dialog.cancel();
		}

		private static void ignoreDeleteTagsDisabled(DialogInterface dialog, int which) {
		}

		/**
		 * Has the signature of a scan-completed callback, taking the scanned path and its content
		 * URI. It wraps that URI in a MediaStore delete request and launches it through
		 * deleteFileLauncher, so the system asks the user to confirm.
		 */
		@RequiresApi(api = Build.VERSION_CODES.R)
		private void requestMediaDeleteFile(String path, Uri uri) {
			ContentResolver contentResolver = adapter.activity.getApplicationContext().getContentResolver();
			ArrayList<Uri> pl = new ArrayList<>();
			pl.add(uri);
			PendingIntent editPendingIntent = MediaStore.createDeleteRequest(contentResolver, pl);

			IntentSenderRequest sr = new IntentSenderRequest.Builder(editPendingIntent).build();
			TeldeFenActivity.deleteFileLauncher.launch( sr);
		}

		/**
		 * Removes TeldeFen.selectedFile. If it is the active, started track, playback first moves
		 * to the next item, and then the file is deleted by the fallbacks below. The list is
		 * refreshed only when the deletion is confirmed.
		 */
		private void deleteTrack(DialogInterface dialog, int which) {
			final MediaItem currentTrack = FPService.folderItems.get(FPService.activeItemPath);
			final MediaItem nextTrack = FPService.folderItems.get(TeldeFen.selectedFile.getPath());

			boolean trackDeleted = false;

			// Comparison is by MediaItem equality between the active item and the item stored
			// under the selected file's path.
			if (currentTrack != null && currentTrack.equals(nextTrack)) {
				if (FPService.mediaPlayer != null && FPService.mediaPlayer.started) {
					try {
						FPService.mediaPlayer.stop(false);
						FPService.songPosition = 0;

						FPService.activeItemPath = TeldeFen.findNextItem(FPService.activeItemPath, FPService.activeItems); // advance to next item
						TeldeFen.fpService.playItem(FPService.activeItems.get(FPService.activeItemPath));
					} catch (Exception e) {
						TeldeFen.log(e.getMessage());
					}
				}
			}
			boolean fileDeleted = false;
			try {
				TeldeFen.log("Attempting to delete track inside folder ...");


				fileDeleted = TeldeFen.selectedFile.delete();

				if (!fileDeleted) {
					try {
							// When a plain File.delete fails, a DocumentFile for the same file is
							// tried; a null result counts as not deleted.
							DocumentFile df = TeldeFen.getDocumentFile(adapter.context, TeldeFen.selectedFile, false);

						TeldeFen.log("Trying SAF to delete file ...");

						fileDeleted = df != null && df.delete();

					} catch (Exception e) {
						TeldeFen.log(e.getMessage());
					}
				}

				// trackDeleted needs both a successful delete call and the file being gone; for
				// example a true result while the file still exists leaves it false.
				if (!TeldeFen.selectedFile.exists()) {
					trackDeleted = fileDeleted;
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !trackDeleted) { // scoped storage on API 30+: ask for deletion through MediaStore
						// Scanning first yields the content URI for the path, and the scan
						// callback passes it to requestMediaDeleteFile. The outcome arrives
						// through deleteFileLauncher, not here.
						MediaScannerConnection.scanFile(adapter.activity.getApplicationContext(),
								new String[]{
                                        TeldeFen.selectedFile.getAbsolutePath()
								}, null, this::requestMediaDeleteFile);

						}

				if (trackDeleted) {
					// The service drops the item from its folder items only after a confirmed
					// deletion.
					TeldeFen.fpService.removeFolderItem(TeldeFen.selectedFile);
				}
			} catch (Exception e) {
				TeldeFen.log(e.getMessage());
				TeldeFen.log(e.getMessage());
				// If an exception is thrown, the result of the delete calls that ran is kept as
				// the outcome.
				trackDeleted = fileDeleted;
			}


			// When playback did not start, or restart onto the next item, the active path is
			// cleared so no deleted item stays marked active.
			if (FPService.mediaPlayer == null || !FPService.mediaPlayer.started) {
				FPService.activeItemPath = ""; // reset path
			}

			if (trackDeleted) {
				adapter.activity.notifyListChanged();
			}

		}
			
		private static void cancelTrackDelete(DialogInterface dialog, int which) {
			dialog.cancel();
		}
			
		private static void ignoreTrackDeleteDisabled(DialogInterface dialog, int which) {
		}

		private static void ignoreStartPlaybackFirst(DialogInterface dialog, int which) {
		}
			
		private static void ignoreProBatchDelete(DialogInterface dialog, int which) {
		}

		private static void ignoreBatchDeleteDisabled(DialogInterface dialog, int which) {
		}

			private static void ignoreQueueLimitCancel(DialogInterface dialog, int which) {
			}

			private static void ignoreQueueLimitAdd(DialogInterface dialog, int which) {
			}

			/**
			 * Deletes the track at activeItemInFolder. It takes the path out of the playlist (and
			 * the backup list when present), clamps the index, restarts playback on the new
			 * current item, and only then deletes the file named by TeldeFen.selectedFile.
			 */
			private void deletePlayingTrack(DialogInterface dialog, int which) {
			Vector<String> pl = FPService.getPlaylistRecursive();
			Vector<String> pb = FPService.getPlaylistBackup();

			if (FPService.activeItems.get(FPService.activeItemPath).isFolder()) {
				if (pb != null)
					pb.removeElement(pl.elementAt(FPService.activeItemInFolder));

				pl.remove(FPService.activeItemInFolder);
				// Index clamp: with 4 tracks and index 3 removed, size 3 equals the index, so it
				// becomes 2; an emptied list sets it to -1 and currentItem is left unchanged.
				if (pl.size() == FPService.activeItemInFolder) FPService.activeItemInFolder = pl.size() - 1;
				if (!pl.isEmpty())
					FPService.currentItem = new MediaItem(pl.elementAt(FPService.activeItemInFolder), TeldeFen.tagsEnabled);
			}

			// Playback restarts only while playing with an active path; otherwise the list is just
			// refreshed to show the shortened playlist.
			if (FPService.mediaPlayer != null && FPService.mediaPlayer.isPlaying() && !FPService.activeItemPath.isEmpty()) {
				FPService.mediaPlayer.stop(false);
				FPService.songPosition = 0;
				TeldeFen.log("songpos reset 6");

				TeldeFen.fpService.playItem(FPService.currentItem);
			} else {
				adapter.activity.notifyListChanged();
			}

			boolean fileDeleted = false;

			try {
				fileDeleted = TeldeFen.selectedFile.delete();

				if (!fileDeleted) {
					try {
							DocumentFile df = TeldeFen.getDocumentFile(adapter.context, TeldeFen.selectedFile, false);

						TeldeFen.log("Trying SAF to delete file ...");

						fileDeleted = df != null && df.delete();
						// The DocumentFile fallback counts as success only when the file is also
						// gone afterwards.
						fileDeleted = fileDeleted && !TeldeFen.selectedFile.exists();

					} catch (Exception e) {
						TeldeFen.log(e.getMessage());
					}
				}
				// Same MediaStore path as in deleteTrack: scan for the URI, then request deletion
				// from the system.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !fileDeleted) { // scoped storage on API 30+: ask for deletion through MediaStore
					MediaScannerConnection.scanFile(adapter.activity.getApplicationContext(),
							new String[]{
                                    TeldeFen.selectedFile.getAbsolutePath()
							}, null, this::requestMediaDeleteFile);
				}
			} catch (Exception e) {
				TeldeFen.log(e.getMessage());
			}
		}		
			
		private static void cancelPlayingFileDelete(DialogInterface dialog, int which) {
			dialog.cancel();
		}
		
		private static void ignoreCrossfadeInProgress(DialogInterface dialog, int which) {
		}
		
		private static void ignorePlayingDeleteDisabled(DialogInterface dialog, int which) {
		}

		/**
		 * Removes the folder in TeldeFen.selectedFile recursively under a loading dialog.
		 * pendingDeleteCount is reset first so deleteRecursively can count deletions it could not
		 * finish at once.
		 */
		private void deleteFolder(DialogInterface dialog, int which) {	//delete folder
			try {
				TeldeFenActivity.pendingDeleteCount = 0;
				LoadingDialog.show(adapter.activity, "Checking Folder ...");

				adapter.activity.deleteRecursively(TeldeFen.selectedFile);

				// Only when nothing is pending is the folder item removed and the loading dialog
				// dismissed here; with a nonzero count both are left in place.
				if (TeldeFenActivity.pendingDeleteCount == 0) {
					try {
						TeldeFen.fpService.removeFolderItem(TeldeFen.selectedFile);

						LoadingDialog.dismiss();

					} catch (Exception e) {
						TeldeFen.log(e.getMessage());
					}
				}

			} catch (Exception ex) {
				TeldeFen.log(ex.getMessage());
			}
			// The list is refreshed in every case, including after a logged failure.
			adapter.activity.notifyListChanged();
		}
		
		private static void cancelFolderDelete(DialogInterface dialog, int which) {
			// Explicit cancel for the "no" answer of the folder deletion warning.
			dialog.cancel();
		}
		
		private static void ignoreFolderDeleteDisabled(DialogInterface dialog, int which) {
		}
		
		/**
		 * OK handler for the move-disabled message; the move itself needs prefAllowDeleting set to
		 * "on".
		 */
		private static void ignoreMoveDisabled(DialogInterface dialog, int which) {
		}

	}
