package com.teldefen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teldefen.direct.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Folder picker. Returns the chosen folder's path under the extra RESULT_PATH (shortcuts, move and
 * copy targets, home folder). It opens in the folder a file was last moved or copied to, else in the
 * folder on screen.
 */
public class FileDialog extends Activity {

	public static final String RESULT_PATH = "RESULT_PATH";

	private File current;
	private final ArrayList<String> names = new ArrayList<>();
	private ArrayAdapter<String> adapter;
	private TextView pathView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_dialog);

		pathView = findViewById(R.id.fdPath);
		ListView list = findViewById(R.id.fdList);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, position, id) -> {
			String name = names.get(position);
			open(name.equals("..") ? current.getParentFile() : new File(current, name));
		});

		findViewById(R.id.fdSelect).setOnClickListener(v -> {
			setResult(RESULT_OK, new Intent().putExtra(RESULT_PATH, current.getPath()));
			finish();
		});
		findViewById(R.id.fdCancel).setOnClickListener(v -> {
			setResult(RESULT_CANCELED);
			finish();
		});

		String start = FPService.lastMovedFileDir;
		if (start == null || start.equals("/") || !new File(start).isDirectory()) start = FPService.path;
		if (start == null || start.equals("/") || !new File(start).isDirectory()) start = Environment.getExternalStorageDirectory().getPath();
		open(new File(start));
	}

	/**
	 * Lists the subfolders of dir, with ".." first when it has a parent.
	 */
	private void open(File dir) {
		current = dir;
		pathView.setText(dir.getPath());
		names.clear();
		if (dir.getParentFile() != null) names.add("..");
		File[] children = dir.listFiles();
		if (children != null) {
			ArrayList<String> folders = new ArrayList<>();
			for (File child : children) {
				if (child.isDirectory() && !child.isHidden()) folders.add(child.getName());
			}
			Collections.sort(folders, String.CASE_INSENSITIVE_ORDER);
			names.addAll(folders);
		}
		adapter.notifyDataSetChanged();
	}
}
