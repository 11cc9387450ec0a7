/*
 * Activity that only shows the UI selector layout; onCreateOptionsMenu returns true without adding
 * items, so the empty menu is shown.
 */
package com.teldefen;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

import com.teldefen.direct.R;

public class UISelector extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uiselector);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
