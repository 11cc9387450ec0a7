/*
 * Startup screen with two jobs. It records in prefDirectActivated whether a given package is
 * installed, and on Android 11 and later it asks for all-files access when that is missing. The
 * dialog's positive button opens the system settings for that access. The next button hands
 * control to TeldeFen.continueStartup whatever was granted.
 */
package com.teldefen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.View;

import com.teldefen.direct.R;

public class RequestDirectPermissionsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.directpermissions);


		// define the OnClickListener for on next button
		findViewById(R.id.button_next).setOnClickListener(view -> onNextClicked(view));

		// remember whether the pro package is installed
        if (!Prefs.getBoolean("prefDirectActivated")) {
            // Checked only while the preference is false. A missing package leaves it false, so
            // the lookup repeats on each creation until the package turns up.
            PackageManager pm = getPackageManager();

            PackageInfo info = null;
            try {
                info = pm.getPackageInfo("com.folderplayerpro", PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                // The exception means the package is absent; info stays null and false is stored.
                e.printStackTrace();
            }
            Prefs.setBoolean("prefDirectActivated", info != null);
        }

		// ask the user for all files access on newer Android
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// if we don't have global write permission
			if (!Environment.isExternalStorageManager()) {
				// The dialog does not block, so onCreate returns and the next button stays usable
				// while it is shown.
				new AlertDialog.Builder(this)
						.setTitle("Asking for global write permissions")
						.setMessage(this.getResources().getString(R.string.popup_direct_filepermissions))
						.setPositiveButton(getResources().getString(R.string.popup_direct_filepermissions_button), (dialog, which) -> openAllFilesSettings(dialog, which))
						.setNegativeButton(R.string.fd_cancel, (dialog, which) -> dismissDialog(dialog,which)).show();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * callback for on next button
	 */
	private void onNextClicked(View view) {
		TeldeFen.continueStartup(this);
	}

	private void openAllFilesSettings(DialogInterface dialog, int which) {

		try {
			// Tries this app's own settings page first; if that fails to start, it falls back to
			// the general all-files access list.
			Uri uri = Uri.parse("package:com.teldefen.direct");
			startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri));
		} catch (Exception ex) {
			Intent allfilesaccess = new Intent();
			allfilesaccess.setAction(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
			startActivity(allfilesaccess);
		}
	}

	// no action on cancel
	private static void dismissDialog(DialogInterface dialog, int which) {}
}
