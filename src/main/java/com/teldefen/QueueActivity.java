/*
 * Shows FPService.queue as a list you can reorder by drag and trim by swiping left. The adapter
 * holds a copy of the queue made in onCreate. The touch callback applies each move or swipe by
 * position to both the copy and the shared queue, which keeps the two index-aligned. The theme and
 * the lock-screen flags come from preferences.
 */
package com.teldefen;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.teldefen.direct.R;

import it.xabaras.android.recyclerview.swipedecorator.RecyclerViewSwipeDecorator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class QueueActivity extends Activity
{

    RecyclerView recyclerView;
    public QueueAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // define theme for Activity
        // check if we should use High Contrast
        if (!Prefs.getBoolean("prefIsHighContrast")) {
            // setTheme has to run before setContentView so the layout inflates with it.
            // prefUILayout 3 picks the white style, 4 the red one, and any other value the
            // default.
            switch (Prefs.getInt("prefUILayout")) {
                case 3:
                    setTheme(R.style.AppThemeWhite);
                    break;
                case 4:
					setTheme(R.style.AppThemeRed);
					break;
                default:
                    setTheme(R.style.AppTheme);
                    break;
            }
        }
        else {
			switch (Prefs.getInt("prefUILayout")) {
                case 3:
                    setTheme(R.style.AppThemeHCWhite);
                    break;
                case 4:
                    setTheme(R.style.AppThemeHCRed);
                    break;
                default:
                    setTheme(R.style.AppThemeHCBlack);
                    break;
            }
        }

        setContentView(R.layout.queue);
        ActionBar ab = getActionBar();
		if (ab != null) ab.setDisplayHomeAsUpEnabled(true);

	    // Creates an empty shared queue when there is none, so the copy and the later edits have a
	    // list to work on.
	    if (FPService.queue == null) {
		    FPService.queue = new Vector<>();
	    }

		// The adapter gets its own ArrayList copy; every edit made on this screen has to be
		// mirrored onto FPService.queue by hand, as the touch callback does.
		adapter = new QueueAdapter(new ArrayList<>(FPService.queue));

		recyclerView = findViewById(R.id.rvlist);

		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchCallback);
		itemTouchHelper.attachToRecyclerView(recyclerView);
		recyclerView.setAdapter(adapter);
        // Any value other than none lets this screen show over the lock screen and dismiss a
        // non-secure keyguard.
        if (!Prefs.getString("prefKeepScreenUnlocked").equals("none")) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        Toast t = Toast.makeText(this, "Slide <- to remove", Toast.LENGTH_SHORT) ;
        t.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the action bar carries only the home button.
        return true;
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // search is not supported
        }
    }

	/**
	 * Drag is allowed in every direction; swipe works only to the left.
	 */
	ItemTouchHelper.SimpleCallback itemTouchCallback = new ItemTouchHelper.SimpleCallback (ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END, ItemTouchHelper.LEFT) {

		@Override
		public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
			final int fromPos = viewHolder.getAdapterPosition();
			final int toPos = target.getAdapterPosition();

			Collections.swap(FPService.queue, fromPos, toPos);
			// Swaps the same two positions in the shared queue and in the adapter copy, so an
			// index means the same item in both.
			Collections.swap(((QueueAdapter) recyclerView.getAdapter()).items, fromPos, toPos);

			recyclerView.getAdapter().notifyItemMoved(fromPos, toPos);

		    // Returning false means ItemTouchHelper does not call onMoved; the swaps and
		    // notifyItemMoved above have already done the work.
		    return false;
		}

		@Override
		public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
			// The adapter copy and the queue both lose the row by position, as onMove swaps both by
			// position, so a repeated entry loses the copy that was swiped.
			int position = viewHolder.getAdapterPosition();
			((QueueAdapter) recyclerView.getAdapter()).items.remove(position);
			recyclerView.getAdapter().notifyItemRemoved(position);
			FPService.queue.remove(position);
		}

	    // custom behaviour for using red trashbox when removing items
	    @Override
	    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

		    // Paints the background colour and icon behind the row as it slides; the default
		    // drawing that follows moves the row itself.
		    new RecyclerViewSwipeDecorator.Builder(QueueActivity.this,
				    c,
				    recyclerView,
				    viewHolder,
				    dX,
				    dY,
				    actionState,
				    isCurrentlyActive)
				    .addBackgroundColor(0xFF111155)
				    .addActionIcon(R.drawable.menu_file_move)
				    .create()
				    .decorate();
		    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
	    }
	};

    /**
     * Handler for the home button
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home goes to the main activity and clears the activities above it, instead of only
            // finishing this one.
            Intent in = new Intent(QueueActivity.this, TeldeFenActivity.class);
            in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(in, 0);
        }
       // Returns true for every item, so each selection counts as handled, home or not.
       return true;
    }

	/**
	 * Untyped adapter over MediaItem objects; its items list is the copy that the touch callback
	 * edits directly.
	 */
	private class QueueAdapter extends RecyclerView.Adapter {

		public List items;

		public QueueAdapter(List collection) {
			this.items = collection;
		}

		@Override
		public QueueItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View view = inflater.inflate(R.layout.list_item_icon_text_queue, parent, false);
			return new QueueItemViewHolder(view);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
			bindItem((QueueItemViewHolder) holder, position);
		}

		public void bindItem(QueueItemViewHolder holder, int position) {
			// With tags enabled it shows album, ": ", title, leaving out the separator when the
			// album is empty and using the album artist when the title is empty. For example,
			// album A, empty title and album artist B give "A: B". Otherwise it shows the display
			// name of the file's path.
			if (TeldeFen.tagsEnabled)
				holder.textView.setText(String.format("%s%s%s", ((MediaItem) items.get(position)).getAlbum(), !((MediaItem) items.get(position)).getAlbum().isEmpty() ? ": " : "", ((MediaItem) items.get(position)).getTitle().isEmpty() ? ((MediaItem) items.get(position)).getAlbumArtist() : ((MediaItem) items.get(position)).getTitle()));
			else
				holder.textView.setText(TeldeFen.getDisplayName(((MediaItem) items.get(position)).getFile().getAbsolutePath()));
		}

		public class QueueItemViewHolder extends RecyclerView.ViewHolder {
			public TextView textView;

			public QueueItemViewHolder(View itemView) {
				super(itemView);
				textView = itemView.findViewById(R.id.queue_item_text);
			}
		}

	}
}
