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
import androidx.preference.g_2;
import androidx.preference.h_2;

import com.teldefen.direct.R;

/**
 * Hosts PreferencesFragment and keeps its fragment manager in a static field so the fragment's
 * reloadScreen can reach it.
 */
public class Settings extends AppCompatActivity {
	/**
	 * Reassigned on every onCreate, so it always refers to the most recently created Settings
	 * activity; reloadScreen does nothing while it is null.
	 */
	static FragmentManager fragmentManager;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only delegates. The home-folder result is handled in
		// PreferencesFragment.onActivityResult, because the fragment itself starts that dialog.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored before the fragment is placed, so reloadScreen can use it as soon as the
		// fragment's handlers run.
		fragmentManager = getSupportFragmentManager();
		fragmentManager.m()
				.q(android.R.id.content, new PreferencesFragment())
				.h();
		// There is no action bar under some themes, so the up button is only set when one exists.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
	}

	/**
	 * Every handler below writes the new value through Prefs itself, shows the stored value again,
	 * and then calls reloadScreen.
	 */
	public static class PreferencesFragment extends h_2 {
		@Override
		public void r(Bundle savedInstanceState, String rootKey) {
			z(R.xml.settings, rootKey);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Values changed on this screen are handed to FPService.saveAllPreferences once the
			// fragment is destroyed.
			FPService.saveAllPreferences(getActivity());
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			ListPreference prefOrientation = d("prefOrientation");
			prefOrientation.W0(TeldeFen.orientation);
			prefOrientation.s0((preference, newValue) -> {
				// Only "Auto", "Portrait" and "Landscape" change the requested orientation. Any
				// other value leaves it as it is but is still stored in TeldeFen.orientation.
				if (newValue.equals("Auto"))
					TeldeFen.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				if (newValue.equals("Portrait"))
					TeldeFen.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				if (newValue.equals("Landscape"))
					TeldeFen.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

				TeldeFen.orientation = (String) newValue;
				prefOrientation.W0((String) newValue);
				TeldeFen.ui.refresh();
				reloadScreen();
				return false;
			});

			ListPreference prefFontSize = d("prefFontSize");
			prefFontSize.W0(Prefs.getInt("prefFontSize").toString());
			prefFontSize.s0((preference, newValue) -> {
				// The value must be an integer string, or parseInt throws NumberFormatException.
				// Size "2" also turns prefLargeFontEnable on, and any other size turns it off.
				Prefs.setInt("prefFontSize", Integer.parseInt((String) newValue));
				Prefs.setBoolean("prefLargeFontEnable", newValue.equals("2"));
				prefFontSize.W0(newValue.toString());
				TeldeFen.ui.refresh();
				reloadScreen();
				return false;
			});

			ListPreference prefKeepScreenUnlockedSelect = d("prefKeepScreenUnlockedSelect");
			prefKeepScreenUnlockedSelect.W0(Prefs.getStringChoice("prefKeepScreenUnlocked"));
			prefKeepScreenUnlockedSelect.s0((preference, newValue) -> {
				Prefs.setString("prefKeepScreenUnlocked", (String) newValue);
				// Shows the value read back through getStringChoice rather than newValue, so the
				// list shows whatever Prefs resolves the stored string to.
				prefKeepScreenUnlockedSelect.W0(Prefs.getStringChoice("prefKeepScreenUnlocked"));
				// TeldeFen.activity can be null here, so the screen lock is only updated when
				// it exists.
				if (TeldeFen.activity != null) TeldeFen.activity.updateScreenLock();
				reloadScreen();
				return false;
			});

			ListPreference prefDuckNavVoice = d("prefDuckNavVoice");
			prefDuckNavVoice.W0(Prefs.getStringChoice("prefDuckNavVoice"));
			prefDuckNavVoice.s0((preference, newValue) -> {
				Prefs.setString("prefDuckNavVoice", (String) newValue);
				prefDuckNavVoice.W0(Prefs.getStringChoice("prefDuckNavVoice"));
				reloadScreen();
				return false;
			});

			ListPreference prefShuffle = d("prefShuffle");
			prefShuffle.W0(Prefs.getStringChoice("prefShufflePopup"));
			prefShuffle.s0((preference, newValue) -> {
				Prefs.setString("prefShufflePopup", (String) newValue);
				// Compares the value as resolved by Prefs, not the raw newValue. Choices other
				// than "Shuffle" and "NoShuffle" leave TeldeFen.shuffle unchanged.
				String newValueCheck = Prefs.getStringChoice("prefShufflePopup");
				switch (newValueCheck) {
					case "Shuffle":
						TeldeFen.shuffle = true;
						break;
					case "NoShuffle":
						TeldeFen.shuffle = false;
						break;
				}
				prefShuffle.W0(Prefs.getStringChoice("prefShufflePopup"));
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefSkipByVolumeKeys = d("prefSkipByVolumeKeys");
			// The preference key ends in "Keys" but the stored key is "prefSkipByVolumeKey".
			// Anything stored other than "on" shows as unchecked.
			prefSkipByVolumeKeys.F0(Prefs.getStringChoice("prefSkipByVolumeKey").equals("on"));
			prefSkipByVolumeKeys.t0(preference -> {
				// Reads the checked state at click time and stores it as the string "on" or "off",
				// not as a boolean.
				if (((CheckBoxPreference) preference).E0())
					Prefs.setString("prefSkipByVolumeKey", "on");
				else
					Prefs.setString("prefSkipByVolumeKey", "off");
				reloadScreen();
				return false;
			});

			// Only the starting value is set here; no change handler is attached to this
			// preference.
			CustomListPreference prefCrossFadeOffset = d("prefCrossFadeOffset");
			prefCrossFadeOffset.W0(Prefs.getInt("prefCrossFadeOffset").toString());

			ListPreference prefSkipSeconds = d("prefSkipSeconds");
			prefSkipSeconds.W0(Prefs.getInt("prefSkipSeconds").toString());
			prefSkipSeconds.s0((preference, newValue) -> {
				Prefs.setInt("prefSkipSeconds", Integer.parseInt((String) newValue));
				prefSkipSeconds.W0(Prefs.getInt("prefSkipSeconds").toString());
				reloadScreen();
				return false;
			});

			CustomListPreference prefCrossFadeStyle = d("prefCrossFadeStyle");
			prefCrossFadeStyle.W0(Prefs.getInt("prefCrossFadeStyle").toString());

			Preference prefHomeDir = d("prefHomeDir");
			prefHomeDir.t0(preference -> {
				// Request code 101 must match the one checked in onActivityResult. activeItemPath
				// is cleared right away, before any folder is picked and even if the dialog is
				// cancelled.
				startActivityForResult(new Intent(preference.j(), FileDialog.class), 101);
				FPService.activeItemPath = "";
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefStartInHomeDir = d("prefStartInHomeDir");
			prefStartInHomeDir.F0(Prefs.getStringChoice("prefStartInHomeDir").equals("on"));
			prefStartInHomeDir.t0(preference -> {
				if (((CheckBoxPreference) preference).E0())
					Prefs.setString("prefStartInHomeDir", "on");
				else
					Prefs.setString("prefStartInHomeDir", "off");
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefAllowDeleting = d("prefAllowDeleting");
			prefAllowDeleting.F0(Prefs.getStringChoice("prefAllowDeleting").equals("on"));
			prefAllowDeleting.t0(preference -> {
				if (((CheckBoxPreference) preference).E0())
					Prefs.setString("prefAllowDeleting", "on");
				else
					Prefs.setString("prefAllowDeleting", "off");
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefEnableEq = d("prefEnableEq");
			// The preference key is "prefEnableEq" but the stored key is "prefEqEnable".
			prefEnableEq.F0(Prefs.getStringChoice("prefEqEnable").equals("on"));
			prefEnableEq.t0(preference -> {
				if (((CheckBoxPreference) preference).E0())
					Prefs.setString("prefEqEnable", "on");
				else
					Prefs.setString("prefEqEnable", "off");
				// The equalizer is released before it is initialised again so the new setting
				// takes effect. Calling init first would leave the old instance to be released.
				AudioServiceProvider.getInstance(preference.j()).getEqualizer().release();
				AudioServiceProvider.getInstance(preference.j()).getEqualizer().init();
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefEnableTags = d("prefEnableTags");
			prefEnableTags.F0(Prefs.getStringChoice("prefTagsEnable").equals("on"));
			prefEnableTags.t0(preference -> {
				if (((CheckBoxPreference) preference).E0())
					Prefs.setString("prefTagsEnable", "on");
				else
					Prefs.setString("prefTagsEnable", "off");
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefEnableAnim = d("prefEnableAnim");
			prefEnableAnim.F0(Prefs.getStringChoice("prefAnimEnable").equals("on"));
			prefEnableAnim.t0(preference -> {
				if (((CheckBoxPreference) preference).E0())
					Prefs.setString("prefAnimEnable", "on");
				else
					Prefs.setString("prefAnimEnable", "off");
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefEnableSaveTrackPos = d("prefEnableSaveTrackPos");
			// From here on most options are stored as booleans, while the ones above use
			// "on"/"off" strings. Each key must keep the same style it is read with elsewhere.
			prefEnableSaveTrackPos.F0(Prefs.getBoolean("prefSaveTrackPosEnable"));
			prefEnableSaveTrackPos.t0(preference -> {
				Prefs.setBoolean("prefSaveTrackPosEnable", ((CheckBoxPreference) preference).E0());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefUseAlbumArt = d("prefUseAlbumArt");
			prefUseAlbumArt.F0(Prefs.getBoolean("prefUseAlbumArt"));
			prefUseAlbumArt.t0(preference -> {
				Prefs.setBoolean("prefUseAlbumArt", ((CheckBoxPreference) preference).E0());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefStopOnHeadphonesConnect = d("prefStopOnHeadphonesConnect");
			prefStopOnHeadphonesConnect.F0(Prefs.getBoolean("prefStopOnHeadphonesConnect"));
			prefStopOnHeadphonesConnect.t0(preference -> {
				Prefs.setBoolean("prefStopOnHeadphonesConnect", ((CheckBoxPreference) preference).E0());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefPlayOnHeadphonesConnect = d("prefPlayOnHeadphonesConnect");
			prefPlayOnHeadphonesConnect.F0(Prefs.getBoolean("prefPlayOnHeadphonesConnect"));
			prefPlayOnHeadphonesConnect.t0(preference -> {
				Prefs.setBoolean("prefPlayOnHeadphonesConnect", ((CheckBoxPreference) preference).E0());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefPlayOnBTHeadphonesConnect = d("prefPlayOnBTHeadphonesConnect");
			prefPlayOnBTHeadphonesConnect.F0(Prefs.getBoolean("prefPlayOnBTHeadphonesConnect"));
			prefPlayOnBTHeadphonesConnect.t0(preference -> {
				Prefs.setBoolean("prefPlayOnBTHeadphonesConnect", ((CheckBoxPreference) preference).E0());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefPauseOnAFLoss = d("prefPauseOnAFLoss");
			prefPauseOnAFLoss.F0(Prefs.getBoolean("prefPauseOnAFLoss"));
			prefPauseOnAFLoss.t0(preference -> {
				Prefs.setBoolean("prefPauseOnAFLoss", ((CheckBoxPreference) preference).E0());
				reloadScreen();
				return false;
			});


			CheckBoxPreference prefPlayOnBoot = d("prefPlayOnBootEnable");
			prefPlayOnBoot.F0(Prefs.getBoolean("prefPlayOnBootEnable"));
			prefPlayOnBoot.t0(preference -> {
				Prefs.setBoolean("prefPlayOnBootEnable", ((CheckBoxPreference) preference).E0());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefPlayOnStart = d("prefPlayOnStartEnable");
			prefPlayOnStart.F0(Prefs.getBoolean("prefPlayOnStartEnable"));
			prefPlayOnStart.t0(preference -> {
				Prefs.setBoolean("prefPlayOnStartEnable", ((CheckBoxPreference) preference).E0());
				reloadScreen();
				return false;
			});

			// Options titled "(Pro)" stay disabled unless Pro features are on
			CheckBoxPreference prefAutoPlayNextFolder = d("prefAutoPlayNextFolder");
			// Even when the option is disabled, its stored value is still shown and its handler is
			// still attached.
			if (prefAutoPlayNextFolder.C().toString().startsWith("(Pro)") && !TeldeFen.proEnabled) {
				prefAutoPlayNextFolder.l0(false);
			}
			prefAutoPlayNextFolder.F0(Prefs.getBoolean("prefAutoPlayNextFolder"));
			prefAutoPlayNextFolder.t0(preference -> {
				Prefs.setBoolean("prefAutoPlayNextFolder", ((CheckBoxPreference) preference).E0());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefStopOnPowerLoss = d("prefStopOnPowerLoss");
			if (prefStopOnPowerLoss.C().toString().startsWith("(Pro)") && !TeldeFen.proEnabled) {
				prefStopOnPowerLoss.l0(false);
			}
			prefStopOnPowerLoss.F0(Prefs.getBoolean("prefStopOnPowerLoss"));
			prefStopOnPowerLoss.t0(preference -> {
				Prefs.setBoolean("prefStopOnPowerLoss", ((CheckBoxPreference) preference).E0());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefStartOnPowerOn = d("prefStartOnPowerOn");
			if (prefStartOnPowerOn.C().toString().startsWith("(Pro)") && !TeldeFen.proEnabled) {
				prefStartOnPowerOn.l0(false);
			}
			prefStartOnPowerOn.F0(Prefs.getBoolean("prefStartOnPowerOn"));
			prefStartOnPowerOn.t0(preference -> {
				Prefs.setBoolean("prefStartOnPowerOn", ((CheckBoxPreference) preference).E0());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefMenuBottom = d("prefMenuBottomEnable");
			prefMenuBottom.F0(Prefs.getBoolean("prefMenuBottomEnable"));
			prefMenuBottom.t0(preference -> {
				Prefs.setBoolean("prefMenuBottomEnable", ((CheckBoxPreference) preference).E0());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefBackButtonExitEnable = d("prefBackButtonExit");
			prefBackButtonExitEnable.F0(Prefs.getBoolean("prefBackButtonExit"));
			prefBackButtonExitEnable.t0(preference -> {
				Prefs.setBoolean("prefBackButtonExit", ((CheckBoxPreference) preference).E0());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefIgnoreNomediaEnable = d("prefIgnoreNomedia");
			prefIgnoreNomediaEnable.F0(Prefs.getBoolean("prefIgnoreNomedia"));
			prefIgnoreNomediaEnable.t0(preference -> {
				Prefs.setBoolean("prefIgnoreNomedia", ((CheckBoxPreference) preference).E0());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefReplayGain = d("prefReplayGain");
			prefReplayGain.F0(Prefs.getBoolean("prefReplayGain"));
			prefReplayGain.t0(preference -> {
				Prefs.setBoolean("prefReplayGain", ((CheckBoxPreference) preference).E0());
				reloadScreen();
				return false;
			});

			ListPreference prefUILayout = d("prefUILayout");
			prefUILayout.W0(Prefs.getInt("prefUILayout").toString());
			prefUILayout.s0((preference, newValue) -> {
				Prefs.setInt("prefUILayout", Integer.parseInt((String) newValue));
				prefUILayout.W0(Prefs.getInt("prefUILayout").toString());
				reloadScreen();
				return false;
			});

			ListPreference prefSkipByDefault = d("prefSkipByDefault");
			// Unlike the other integer lists, this one converts newValue with toString instead of
			// casting it to String.
			prefSkipByDefault.W0(Integer.toString(Prefs.getInt("prefSkipByDefault")));
			prefSkipByDefault.s0((preference, newValue) -> {
				Prefs.setInt("prefSkipByDefault", Integer.parseInt(newValue.toString()));
				prefSkipByDefault.W0(Integer.toString(Prefs.getInt("prefSkipByDefault")));
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefUseExternalEq = d("prefUseExternalEq");
			prefUseExternalEq.F0(Prefs.getBoolean("prefUseExternalEq"));
			prefUseExternalEq.t0(preference -> {
				Prefs.setBoolean("prefUseExternalEq", ((CheckBoxPreference) preference).E0());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefGaplessEnable = d("prefGaplessEnable");
			prefGaplessEnable.F0(Prefs.getBoolean("prefGaplessEnable"));
			prefGaplessEnable.t0(preference -> {
				Prefs.setBoolean("prefGaplessEnable", ((CheckBoxPreference) preference).E0());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefMenuTopFixed = d("prefMenuTopFixed");
			prefMenuTopFixed.F0(Prefs.getBoolean("prefMenuTopFixed"));
			prefMenuTopFixed.t0(preference -> {
				Prefs.setBoolean("prefMenuTopFixed", ((CheckBoxPreference) preference).E0());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefShowParentWithArtist = d("prefShowParentWithArtist");
			prefShowParentWithArtist.F0(Prefs.getBoolean("prefShowParentWithArtist"));
			prefShowParentWithArtist.t0(preference -> {
				Prefs.setBoolean("prefShowParentWithArtist", ((CheckBoxPreference) preference).E0());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefSwapArtistTitle = d("prefSwapArtistTitle");
			prefSwapArtistTitle.F0(Prefs.getBoolean("prefSwapArtistTitle"));
			prefSwapArtistTitle.t0(preference -> {
				Prefs.setBoolean("prefSwapArtistTitle", ((CheckBoxPreference) preference).E0());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefRewindInNotification = d("prefRewindInNotification");
			prefRewindInNotification.F0(Prefs.getBoolean("prefRewindInNotification"));
			prefRewindInNotification.t0(preference -> {
				Prefs.setBoolean("prefRewindInNotification", ((CheckBoxPreference) preference).E0());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefShowAlbumInFolderPlayMode = d("prefShowAlbumInFolderPlayMode");
			prefShowAlbumInFolderPlayMode.F0(Prefs.getBoolean("prefShowAlbumInFolderPlayMode"));
			prefShowAlbumInFolderPlayMode.t0(preference -> {
				Prefs.setBoolean("prefShowAlbumInFolderPlayMode", ((CheckBoxPreference) preference).E0());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefStopOnQueueEnd = d("prefStopOnQueueEnd");
			prefStopOnQueueEnd.F0(Prefs.getBoolean("prefStopOnQueueEnd"));
			prefStopOnQueueEnd.t0(preference -> {
				Prefs.setBoolean("prefStopOnQueueEnd", ((CheckBoxPreference) preference).E0());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefContinueAfterLastQueueItem = d("prefContinueAfterLastQueueItem");
			prefContinueAfterLastQueueItem.F0(Prefs.getBoolean("prefContinueAfterLastQueueItem"));
			prefContinueAfterLastQueueItem.t0(preference -> {
				Prefs.setBoolean("prefContinueAfterLastQueueItem", ((CheckBoxPreference) preference).E0());
				reloadScreen();
				return false;
			});

			CheckBoxPreference prefIsHighContrast = d("prefIsHighContrast");
			prefIsHighContrast.F0(Prefs.getBoolean("prefIsHighContrast"));
			prefIsHighContrast.t0(preference -> {
				Prefs.setBoolean("prefIsHighContrast", ((CheckBoxPreference) preference).E0());
				reloadScreen();
				return false;
			});

			// Shown each time the fragment is created while proEnabled is true.
			if (TeldeFen.proEnabled) {
				Toast.makeText(getActivity().getBaseContext(), "Pro фичи автоматически включены для санкционных регионов", Toast.LENGTH_LONG).show();
			}

		}

		// Detaching and re-attaching the fragment redraws all preferences
		private void reloadScreen() {
			// Uses the static manager of the latest Settings activity, not this fragment's own.
			if (fragmentManager != null) {
				fragmentManager.m().l(this).g(this)
						.h();
			}
		}

		@Override
		public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (resultCode == Activity.RESULT_OK) {
				if (requestCode == 101) {
					String path = data.getStringExtra("RESULT_PATH");
					// "/storage" is stored as "/", and any other path is stored unchanged. For
					// example, "/storage/emulated/0/Music" stays the same.
					Prefs.setString("prefHomeDir",
							path.equals("/storage") ? "/" : path);
					TeldeFen.log("Set home dir to " + Prefs.getString("prefHomeDir") + " using " + data.getStringExtra("RESULT_PATH"));
				}
			}
		}

		@Override
		public void a(Preference preference) {
			// TagsPreference and StereoBalancePreference open their own dialogs, built from
			// preference.p(). All other preferences fall through to super.a.
			g_2 fragment = null;
			if (preference instanceof TagsPreference) {
				fragment = TagsDialogFactory.newInstance(preference.p());
			} else if (preference instanceof StereoBalancePreference) {
				fragment = BalancePreferenceDialog.newInstance(preference.p());
			}
			if (fragment != null) {
				// Links the dialog back to this fragment, so the dialog can reach it after it is
				// shown.
				fragment.setTargetFragment(this, 0);
				fragment.show(getParentFragmentManager(), null);
			} else {
				super.a(preference);
			}
		}

	}

}
