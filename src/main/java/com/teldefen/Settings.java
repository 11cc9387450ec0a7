/*
 * Runs the app's settings screen. The activity fills its content area with PreferencesFragment,
 * which loads R.xml.settings and, in its onCreate, sets each preference from Prefs or TeldeFen
 * fields and attaches a listener. Each listener stores the new value through Prefs, sometimes also
 * in TeldeFen, the equalizer or the main activity. It then sets the widget's shown value itself
 * and calls reloadScreen to redraw. reloadScreen depends on the static fragmentManager, which
 * Settings sets in onCreate and clears in onDestroy. The home-folder entry opens FileDialog with
 * request code 101, and onActivityResult stores the chosen path.
 */
package com.teldefen;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;

import com.teldefen.direct.R;

public class Settings extends AppCompatActivity {
	/**
	 * Reassigned on every onCreate, so it always refers to the most recently created Settings
	 * activity, and cleared when that activity is destroyed; reloadScreen does nothing while it
	 * is null.
	 */
	static FragmentManager fragmentManager;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the super call happens here; it dispatches activity results onward, which is how
		// the FileDialog result started by PreferencesFragment reaches that fragment's
		// onActivityResult.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The field is cleared only while it still holds this activity's manager. If an older
		// Settings instance is destroyed after a newer one was created, the newer manager stays in
		// place for reloadScreen.
		if (fragmentManager == getSupportFragmentManager()) fragmentManager = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the fragment is added so that reloadScreen, called from the fragment's
		// listeners, always finds this activity's manager.
		fragmentManager = getSupportFragmentManager();
		// The preference list replaces the activity's root content view, so this activity inflates
		// no layout of its own.
		fragmentManager.beginTransaction()
				.replace(android.R.id.content, new PreferencesFragment())
				.commit();
		// getSupportActionBar returns null under a theme without an action bar, so the up arrow is
		// enabled only when one exists.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
	}

	public static class PreferencesFragment extends PreferenceFragmentCompat {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			// rootKey is passed through unchanged; when it is null the whole R.xml.settings
			// hierarchy becomes the screen.
			setPreferencesFromResource(R.xml.settings, rootKey);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Values changed on this screen are handed to FPService.savePrefs once the
			// fragment is destroyed.
			FPService.savePrefs(getActivity());
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Must come first: PreferenceFragmentCompat.onCreate calls onCreatePreferences, which
			// loads R.xml.settings. Before that, every findPreference below would return null.
			super.onCreate(savedInstanceState);

			ListPreference prefOrientation = findPreference("prefOrientation");
			// The list shows the stored orientation string as is; it has to equal one of the
			// list's entry values for an item to appear selected.
			prefOrientation.setValue(TeldeFen.orientation);
			prefOrientation.setOnPreferenceChangeListener((preference, newValue) -> {
				// Only "Auto", "Portrait" and "Landscape" change the requested orientation. Any
				// other value leaves it as it is but is still stored in TeldeFen.orientation.
				// Without a player screen the value is only stored; its onCreate applies it.
				if (TeldeFen.mainActivity != null) {
					// The three checks are independent ifs on exact strings. For example,
					// "Portrait" matches only the second and requests SCREEN_ORIENTATION_PORTRAIT.
					if (newValue.equals("Auto"))
						TeldeFen.mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					if (newValue.equals("Portrait"))
						TeldeFen.mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					if (newValue.equals("Landscape"))
						TeldeFen.mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}

				TeldeFen.orientation = (String) newValue;
				prefOrientation.setValue((String) newValue);
				// The player list is refreshed before the screen, so a changed orientation is
				// visible in TeldeFen's list as soon as the main activity is shown.
				TeldeFen.refreshList();
				reloadScreen();
				// Returning false tells the preference library neither to store newValue nor to
				// update the widget. That is why the value is set by hand just above, and the same
				// pattern repeats in every change listener below.
				return false;
			});

			ListPreference prefFontSize = findPreference("prefFontSize");
			prefFontSize.setValue(Prefs.getInt("prefFontSize").toString());
			prefFontSize.setOnPreferenceChangeListener((preference, newValue) -> {
				// Entry values must be numeric strings, or parseInt throws. Picking "2" stores 2
				// and sets prefLargeFontEnable to true; picking "1" stores 1 and sets it to false.
				Prefs.setInt("prefFontSize", Integer.parseInt((String) newValue));
				Prefs.setBoolean("prefLargeFontEnable", newValue.equals("2"));
				prefFontSize.setValue(newValue.toString());
				TeldeFen.refreshList();
				reloadScreen();
				return false;
			});

			ListPreference prefKeepScreenUnlockedSelect = findPreference("prefKeepScreenUnlockedSelect");
			// The list's own key differs from the Prefs key it reads and writes,
			// prefKeepScreenUnlocked, so the two names must be kept apart when either changes.
			prefKeepScreenUnlockedSelect.setValue(Prefs.getString("prefKeepScreenUnlocked"));
			prefKeepScreenUnlockedSelect.setOnPreferenceChangeListener((preference, newValue) -> {
				Prefs.setString("prefKeepScreenUnlocked", (String) newValue);
				// Shows the value read back through getString rather than newValue, so the
				// list shows whatever Prefs resolves the stored string to.
				prefKeepScreenUnlockedSelect.setValue(Prefs.getString("prefKeepScreenUnlocked"));
				// TeldeFen.mainActivity can be null here, so the screen lock is only updated when
				// it exists.
				if (TeldeFen.mainActivity != null) TeldeFen.mainActivity.updateScreenLock();
				reloadScreen();
				return false;
			});

			ListPreference prefDuckNavVoice = findPreference("prefDuckNavVoice");
			prefDuckNavVoice.setValue(Prefs.getString("prefDuckNavVoice"));
			prefDuckNavVoice.setOnPreferenceChangeListener((preference, newValue) -> {
				Prefs.setString("prefDuckNavVoice", (String) newValue);
				prefDuckNavVoice.setValue(Prefs.getString("prefDuckNavVoice"));
				reloadScreen();
				return false;
			});

			ListPreference prefShuffle = findPreference("prefShuffle");
			// Like the screen-lock list, this preference reads and writes a different Prefs key,
			// prefShufflePopup, than its own key.
			prefShuffle.setValue(Prefs.getString("prefShufflePopup"));
			prefShuffle.setOnPreferenceChangeListener((preference, newValue) -> {
				Prefs.setString("prefShufflePopup", (String) newValue);
				// Compares the value as resolved by Prefs, not the raw newValue. Choices other
				// than "Shuffle" and "NoShuffle" leave TeldeFen.shuffle unchanged.
				String newValueCheck = Prefs.getString("prefShufflePopup");
				// A switch on a String compares with equals, so only the exact spellings "Shuffle"
				// and "NoShuffle" change TeldeFen.shuffle.
				switch (newValueCheck) {
					case "Shuffle":
						TeldeFen.shuffle = true;
						break;
					case "NoShuffle":
						TeldeFen.shuffle = false;
						break;
				}
				prefShuffle.setValue(Prefs.getString("prefShufflePopup"));
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefSkipByVolumeKeys = findPreference("prefSkipByVolumeKeys");
			// This flag uses the string style "on"/"off" rather than a boolean. Only the exact
			// string "on" shows the box checked, and the listener writes back one of those two
			// strings.
			prefSkipByVolumeKeys.setChecked(Prefs.getString("prefSkipByVolumeKey").equals("on"));
			prefSkipByVolumeKeys.setOnPreferenceClickListener(preference -> {
				// performClick toggles a CheckBoxPreference before it calls the click listener, so
				// isChecked here already gives the new state. Returning false lets the library
				// finish its default click handling.
				if (((CheckBoxPreference) preference).isChecked())
					Prefs.setString("prefSkipByVolumeKey", "on");
				else
					Prefs.setString("prefSkipByVolumeKey", "off");
				reloadScreen();
				return false;
			});

			CustomListPreference prefCrossFadeOffset = findPreference("prefCrossFadeOffset");
			// Only the initial value is set from Prefs here; this class attaches no change
			// listener to the cross-fade offset or, further down, to the cross-fade style.
			prefCrossFadeOffset.setValue(Prefs.getInt("prefCrossFadeOffset").toString());

			ListPreference prefSkipSeconds = findPreference("prefSkipSeconds");
			prefSkipSeconds.setValue(Prefs.getInt("prefSkipSeconds").toString());
			prefSkipSeconds.setOnPreferenceChangeListener((preference, newValue) -> {
				Prefs.setInt("prefSkipSeconds", Integer.parseInt((String) newValue));
				prefSkipSeconds.setValue(Prefs.getInt("prefSkipSeconds").toString());
				reloadScreen();
				return false;
			});

			CustomListPreference prefCrossFadeStyle = findPreference("prefCrossFadeStyle");
			prefCrossFadeStyle.setValue(Prefs.getInt("prefCrossFadeStyle").toString());

			Preference prefHomeDir = findPreference("prefHomeDir");
			prefHomeDir.setOnPreferenceClickListener(preference -> {
				// Request code 101 is the one onActivityResult checks for, and the chosen folder
				// is stored there, not here.
				startActivityForResult(new Intent(preference.getContext(), FileDialog.class), 101);
				// startActivityForResult returns at once, so activeItemPath is cleared as soon as
				// the dialog opens. This happens even if the user later cancels the folder choice.
				FPService.activeItemPath = "";
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefStartInHomeDir = findPreference("prefStartInHomeDir");
			prefStartInHomeDir.setChecked(Prefs.getString("prefStartInHomeDir").equals("on"));
			prefStartInHomeDir.setOnPreferenceClickListener(preference -> {
				if (((CheckBoxPreference) preference).isChecked())
					Prefs.setString("prefStartInHomeDir", "on");
				else
					Prefs.setString("prefStartInHomeDir", "off");
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefAllowDeleting = findPreference("prefAllowDeleting");
			prefAllowDeleting.setChecked(Prefs.getString("prefAllowDeleting").equals("on"));
			prefAllowDeleting.setOnPreferenceClickListener(preference -> {
				if (((CheckBoxPreference) preference).isChecked())
					Prefs.setString("prefAllowDeleting", "on");
				else
					Prefs.setString("prefAllowDeleting", "off");
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefEnableEq = findPreference("prefEnableEq");
			prefEnableEq.setChecked(Prefs.getString("prefEqEnable").equals("on"));
			prefEnableEq.setOnPreferenceClickListener(preference -> {
				if (((CheckBoxPreference) preference).isChecked())
					Prefs.setString("prefEqEnable", "on");
				else
					Prefs.setString("prefEqEnable", "off");
				// The equalizer is released and then initialised again so that it picks up the
				// flag just written. Both calls go through the same getInstance lookup on the
				// preference's context.
				AudioServiceProvider.getInstance(preference.getContext()).getEqualizer().release();
				AudioServiceProvider.getInstance(preference.getContext()).getEqualizer().init();
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefEnableTags = findPreference("prefEnableTags");
			prefEnableTags.setChecked(Prefs.getString("prefTagsEnable").equals("on"));
			prefEnableTags.setOnPreferenceClickListener(preference -> {
				if (((CheckBoxPreference) preference).isChecked())
					Prefs.setString("prefTagsEnable", "on");
				else
					Prefs.setString("prefTagsEnable", "off");
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefEnableAnim = findPreference("prefEnableAnim");
			prefEnableAnim.setChecked(Prefs.getString("prefAnimEnable").equals("on"));
			prefEnableAnim.setOnPreferenceClickListener(preference -> {
				if (((CheckBoxPreference) preference).isChecked())
					Prefs.setString("prefAnimEnable", "on");
				else
					Prefs.setString("prefAnimEnable", "off");
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefEnableSaveTrackPos = findPreference("prefEnableSaveTrackPos");
			// From here on most checkboxes use Prefs booleans instead of "on"/"off" strings, so
			// the stored value is simply isChecked.
			prefEnableSaveTrackPos.setChecked(Prefs.getBoolean("prefSaveTrackPosEnable"));
			prefEnableSaveTrackPos.setOnPreferenceClickListener(preference -> {
				Prefs.setBoolean("prefSaveTrackPosEnable", ((CheckBoxPreference) preference).isChecked());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefUseAlbumArt = findPreference("prefUseAlbumArt");
			prefUseAlbumArt.setChecked(Prefs.getBoolean("prefUseAlbumArt"));
			prefUseAlbumArt.setOnPreferenceClickListener(preference -> {
				Prefs.setBoolean("prefUseAlbumArt", ((CheckBoxPreference) preference).isChecked());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefStopOnHeadphonesConnect = findPreference("prefStopOnHeadphonesConnect");
			prefStopOnHeadphonesConnect.setChecked(Prefs.getBoolean("prefStopOnHeadphonesConnect"));
			prefStopOnHeadphonesConnect.setOnPreferenceClickListener(preference -> {
				Prefs.setBoolean("prefStopOnHeadphonesConnect", ((CheckBoxPreference) preference).isChecked());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefPlayOnHeadphonesConnect = findPreference("prefPlayOnHeadphonesConnect");
			prefPlayOnHeadphonesConnect.setChecked(Prefs.getBoolean("prefPlayOnHeadphonesConnect"));
			prefPlayOnHeadphonesConnect.setOnPreferenceClickListener(preference -> {
				Prefs.setBoolean("prefPlayOnHeadphonesConnect", ((CheckBoxPreference) preference).isChecked());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefPlayOnBTHeadphonesConnect = findPreference("prefPlayOnBTHeadphonesConnect");
			prefPlayOnBTHeadphonesConnect.setChecked(Prefs.getBoolean("prefPlayOnBTHeadphonesConnect"));
			prefPlayOnBTHeadphonesConnect.setOnPreferenceClickListener(preference -> {
				Prefs.setBoolean("prefPlayOnBTHeadphonesConnect", ((CheckBoxPreference) preference).isChecked());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefPauseOnAFLoss = findPreference("prefPauseOnAFLoss");
			prefPauseOnAFLoss.setChecked(Prefs.getBoolean("prefPauseOnAFLoss"));
			prefPauseOnAFLoss.setOnPreferenceClickListener(preference -> {
				Prefs.setBoolean("prefPauseOnAFLoss", ((CheckBoxPreference) preference).isChecked());
				reloadScreen();
				return false;
			});


			CheckBoxPreference prefPlayOnBoot = findPreference("prefPlayOnBootEnable");
			prefPlayOnBoot.setChecked(Prefs.getBoolean("prefPlayOnBootEnable"));
			prefPlayOnBoot.setOnPreferenceClickListener(preference -> {
				Prefs.setBoolean("prefPlayOnBootEnable", ((CheckBoxPreference) preference).isChecked());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefPlayOnStart = findPreference("prefPlayOnStartEnable");
			prefPlayOnStart.setChecked(Prefs.getBoolean("prefPlayOnStartEnable"));
			prefPlayOnStart.setOnPreferenceClickListener(preference -> {
				Prefs.setBoolean("prefPlayOnStartEnable", ((CheckBoxPreference) preference).isChecked());
				reloadScreen();
				return false;
			});

			// Options titled "(Pro)" stay disabled unless Pro features are on
			CheckBoxPreference prefAutoPlayNextFolder = findPreference("prefAutoPlayNextFolder");
			// Both conditions must hold. A preference whose XML title begins with "(Pro)" while
			// TeldeFen.proEnabled is false is greyed out but still shows its stored checked state.
			// With proEnabled true, or a title without the prefix, it stays usable.
			if (prefAutoPlayNextFolder.getTitle().toString().startsWith("(Pro)") && !TeldeFen.proEnabled) {
				prefAutoPlayNextFolder.setEnabled(false);
			}
			prefAutoPlayNextFolder.setChecked(Prefs.getBoolean("prefAutoPlayNextFolder"));
			prefAutoPlayNextFolder.setOnPreferenceClickListener(preference -> {
				Prefs.setBoolean("prefAutoPlayNextFolder", ((CheckBoxPreference) preference).isChecked());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefStopOnPowerLoss = findPreference("prefStopOnPowerLoss");
			// Same title-prefix gate as for auto play of the next folder: it is based only on the
			// title text and proEnabled, not on the preference key.
			if (prefStopOnPowerLoss.getTitle().toString().startsWith("(Pro)") && !TeldeFen.proEnabled) {
				prefStopOnPowerLoss.setEnabled(false);
			}
			prefStopOnPowerLoss.setChecked(Prefs.getBoolean("prefStopOnPowerLoss"));
			prefStopOnPowerLoss.setOnPreferenceClickListener(preference -> {
				Prefs.setBoolean("prefStopOnPowerLoss", ((CheckBoxPreference) preference).isChecked());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefStartOnPowerOn = findPreference("prefStartOnPowerOn");
			// Third use of the "(Pro)" title gate; any new Pro-only checkbox needs the same check
			// added by hand.
			if (prefStartOnPowerOn.getTitle().toString().startsWith("(Pro)") && !TeldeFen.proEnabled) {
				prefStartOnPowerOn.setEnabled(false);
			}
			prefStartOnPowerOn.setChecked(Prefs.getBoolean("prefStartOnPowerOn"));
			prefStartOnPowerOn.setOnPreferenceClickListener(preference -> {
				Prefs.setBoolean("prefStartOnPowerOn", ((CheckBoxPreference) preference).isChecked());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefMenuBottom = findPreference("prefMenuBottomEnable");
			prefMenuBottom.setChecked(Prefs.getBoolean("prefMenuBottomEnable"));
			prefMenuBottom.setOnPreferenceClickListener(preference -> {
				Prefs.setBoolean("prefMenuBottomEnable", ((CheckBoxPreference) preference).isChecked());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefBackButtonExitEnable = findPreference("prefBackButtonExit");
			prefBackButtonExitEnable.setChecked(Prefs.getBoolean("prefBackButtonExit"));
			prefBackButtonExitEnable.setOnPreferenceClickListener(preference -> {
				Prefs.setBoolean("prefBackButtonExit", ((CheckBoxPreference) preference).isChecked());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefIgnoreNomediaEnable = findPreference("prefIgnoreNomedia");
			prefIgnoreNomediaEnable.setChecked(Prefs.getBoolean("prefIgnoreNomedia"));
			prefIgnoreNomediaEnable.setOnPreferenceClickListener(preference -> {
				Prefs.setBoolean("prefIgnoreNomedia", ((CheckBoxPreference) preference).isChecked());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefReplayGain = findPreference("prefReplayGain");
			prefReplayGain.setChecked(Prefs.getBoolean("prefReplayGain"));
			prefReplayGain.setOnPreferenceClickListener(preference -> {
				Prefs.setBoolean("prefReplayGain", ((CheckBoxPreference) preference).isChecked());
				reloadScreen();
				return false;
			});

			ListPreference prefUILayout = findPreference("prefUILayout");
			// The UI layout is stored as an int. The list value is the int's string form, and the
			// listener parses the choice back with parseInt.
			prefUILayout.setValue(Prefs.getInt("prefUILayout").toString());
			prefUILayout.setOnPreferenceChangeListener((preference, newValue) -> {
				Prefs.setInt("prefUILayout", Integer.parseInt((String) newValue));
				prefUILayout.setValue(Prefs.getInt("prefUILayout").toString());
				reloadScreen();
				return false;
			});

			ListPreference prefSkipByDefault = findPreference("prefSkipByDefault");
			// Integer.toString of the unboxed value gives the same text as the toString calls used
			// for the other int lists.
			prefSkipByDefault.setValue(Integer.toString(Prefs.getInt("prefSkipByDefault")));
			prefSkipByDefault.setOnPreferenceChangeListener((preference, newValue) -> {
				// newValue.toString() gives the same string as the casts used elsewhere, because
				// list entry values are Strings.
				Prefs.setInt("prefSkipByDefault", Integer.parseInt(newValue.toString()));
				prefSkipByDefault.setValue(Integer.toString(Prefs.getInt("prefSkipByDefault")));
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefUseExternalEq = findPreference("prefUseExternalEq");
			prefUseExternalEq.setChecked(Prefs.getBoolean("prefUseExternalEq"));
			prefUseExternalEq.setOnPreferenceClickListener(preference -> {
				Prefs.setBoolean("prefUseExternalEq", ((CheckBoxPreference) preference).isChecked());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefGaplessEnable = findPreference("prefGaplessEnable");
			prefGaplessEnable.setChecked(Prefs.getBoolean("prefGaplessEnable"));
			prefGaplessEnable.setOnPreferenceClickListener(preference -> {
				Prefs.setBoolean("prefGaplessEnable", ((CheckBoxPreference) preference).isChecked());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefMenuTopFixed = findPreference("prefMenuTopFixed");
			prefMenuTopFixed.setChecked(Prefs.getBoolean("prefMenuTopFixed"));
			prefMenuTopFixed.setOnPreferenceClickListener(preference -> {
				Prefs.setBoolean("prefMenuTopFixed", ((CheckBoxPreference) preference).isChecked());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefShowParentWithArtist = findPreference("prefShowParentWithArtist");
			prefShowParentWithArtist.setChecked(Prefs.getBoolean("prefShowParentWithArtist"));
			prefShowParentWithArtist.setOnPreferenceClickListener(preference -> {
				Prefs.setBoolean("prefShowParentWithArtist", ((CheckBoxPreference) preference).isChecked());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefSwapArtistTitle = findPreference("prefSwapArtistTitle");
			prefSwapArtistTitle.setChecked(Prefs.getBoolean("prefSwapArtistTitle"));
			prefSwapArtistTitle.setOnPreferenceClickListener(preference -> {
				Prefs.setBoolean("prefSwapArtistTitle", ((CheckBoxPreference) preference).isChecked());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefRewindInNotification = findPreference("prefRewindInNotification");
			prefRewindInNotification.setChecked(Prefs.getBoolean("prefRewindInNotification"));
			prefRewindInNotification.setOnPreferenceClickListener(preference -> {
				Prefs.setBoolean("prefRewindInNotification", ((CheckBoxPreference) preference).isChecked());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefShowAlbumInFolderPlayMode = findPreference("prefShowAlbumInFolderPlayMode");
			prefShowAlbumInFolderPlayMode.setChecked(Prefs.getBoolean("prefShowAlbumInFolderPlayMode"));
			prefShowAlbumInFolderPlayMode.setOnPreferenceClickListener(preference -> {
				Prefs.setBoolean("prefShowAlbumInFolderPlayMode", ((CheckBoxPreference) preference).isChecked());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefStopOnQueueEnd = findPreference("prefStopOnQueueEnd");
			prefStopOnQueueEnd.setChecked(Prefs.getBoolean("prefStopOnQueueEnd"));
			prefStopOnQueueEnd.setOnPreferenceClickListener(preference -> {
				Prefs.setBoolean("prefStopOnQueueEnd", ((CheckBoxPreference) preference).isChecked());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefContinueAfterLastQueueItem = findPreference("prefContinueAfterLastQueueItem");
			prefContinueAfterLastQueueItem.setChecked(Prefs.getBoolean("prefContinueAfterLastQueueItem"));
			prefContinueAfterLastQueueItem.setOnPreferenceClickListener(preference -> {
				Prefs.setBoolean("prefContinueAfterLastQueueItem", ((CheckBoxPreference) preference).isChecked());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefIsHighContrast = findPreference("prefIsHighContrast");
			prefIsHighContrast.setChecked(Prefs.getBoolean("prefIsHighContrast"));
			prefIsHighContrast.setOnPreferenceClickListener(preference -> {
				Prefs.setBoolean("prefIsHighContrast", ((CheckBoxPreference) preference).isChecked());
				reloadScreen();
				return false;
			});

			// Shown each time this fragment is created while proEnabled is true, using the
			// activity's base context, so reloading the screen does not repeat it but reopening
			// Settings does.
			if (TeldeFen.proEnabled) {
				Toast.makeText(getActivity().getBaseContext(), "Pro фичи автоматически включены для санкционных регионов", Toast.LENGTH_LONG).show();
			}

		}

		// Detaching and re-attaching the fragment redraws all preferences
		private void reloadScreen() {
			// The field is null only after the Settings activity that set it has been destroyed. A
			// change made then is still stored in Prefs but not redrawn.
			if (fragmentManager != null) {
				// Detaching and attaching in one transaction destroys and rebuilds the fragment's
				// view from the same preference objects. onCreate does not run again, so the
				// listeners stay attached. commit is asynchronous, so the redraw follows after the
				// listener returns.
				fragmentManager.beginTransaction().detach(this).attach(this)
						.commit();
			}
		}

		@Override
		public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Cancelled or failed picks leave prefHomeDir untouched, and request codes other than
			// 101 are ignored.
			if (resultCode == Activity.RESULT_OK) {
				if (requestCode == 101) {
					String path = data.getStringExtra("RESULT_PATH");
					Prefs.setString("prefHomeDir",
							path.equals("/storage") ? "/" : path);
					// Logs both the stored value and the raw RESULT_PATH, so the "/storage"
					// mapping shows in the log.
					TeldeFen.log("Set home dir to " + Prefs.getString("prefHomeDir") + " using " + data.getStringExtra("RESULT_PATH"));
				}
			}
		}

		@Override
		public void onDisplayPreferenceDialog(Preference preference) {
			// TagsPreference and StereoBalancePreference open their own dialogs, built from
			// preference.getKey(). All other preferences fall through to super.onDisplayPreferenceDialog.
			PreferenceDialogFragmentCompat fragment = null;
			if (preference instanceof TagsPreference) {
				fragment = TagsDialogFactory.newInstance(preference.getKey());
			} else if (preference instanceof StereoBalancePreference) {
				fragment = BalancePreferenceDialog.newInstance(preference.getKey());
			}
			if (fragment != null) {
				// PreferenceDialogFragmentCompat finds its preference through its target fragment,
				// using the key argument. Without this call the dialog could not reach the
				// preference.
				fragment.setTargetFragment(this, 0);
				// Shown through the parent fragment manager with no tag, so nothing here looks the
				// dialog up again afterwards.
				fragment.show(getParentFragmentManager(), null);
			} else {
				// Standard preferences such as the ListPreferences above get their dialogs from
				// the library's default handling.
				super.onDisplayPreferenceDialog(preference);
			}
		}

	}

}
