package com.teldefen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldefen.direct.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (not a test; run it by name, see README): opens the app from the launcher with the folder
 * given as -Dfolder=... as its home folder (or, with -Dfile=..., as another app hands that file over),
 * lets FPService start and bind, lands on the player screen, prints the path line, the listed rows and
 * what plays, and saves a screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws Exception {
		File home = new File(System.getProperty("folder", ".")).getCanonicalFile();
		AudioFiles.registerTree(home);
		Device device = new Device();
		device.app.getSharedPreferences("app", 0).edit().putString("prefHomeDir", home.getPath())
				.putString("prefStartInHomeDir", "on").commit();
		File file = System.getProperty("file") == null ? null : new File(System.getProperty("file")).getCanonicalFile();
		if (file != null) AudioFiles.registerTree(file.getParentFile());
		Activity screen = file == null ? device.launch() : device.open(new Intent(Intent.ACTION_VIEW)
				.setDataAndType(Uri.fromFile(file), "audio/*").setClass(device.app, StartActivity.class));
		if (screen instanceof UISelector) {
			// first start: the layout selector; take the offered layout as a user would
			screen.findViewById(R.id.uiselectedbutton).performClick();
			device.settle();
			screen = device.top();
		}
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		TextView path = screen.findViewById(R.id.pathinfo);
		if (path != null) System.out.println("Path: " + path.getText());
		ViewGroup list = screen.findViewById(R.id.tracklist);
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			System.out.println("Row " + i + ":" + texts(list.getChildAt(i)));
		}
		CrossFadePlayer player = FPService.mediaPlayer;
		System.out.println("Playing: " + (player != null && player.started ? FPService.activeItemPath : "nothing"));
		View root = screen.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static String texts(View v) {
		if (v instanceof TextView) return ((TextView) v).getText().length() == 0 ? "" : " | " + ((TextView) v).getText();
		StringBuilder s = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
		return s.toString();
	}
}
