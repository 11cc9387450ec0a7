/*
 * Dialog preference that opens the audio balance settings layout, with the platform's OK and
 * Cancel labels on its buttons and no dialog icon.
 */
package com.teldefen;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import com.teldefen.direct.R;

public class StereoBalancePreference extends DialogPreference
{
	public StereoBalancePreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		setDialogLayoutResource(R.layout.settings_audio_balance);

		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);

		setDialogIcon(null);
	}
}
