/*
 * Shows a seek bar for stereo balance inside a preference dialog and stores the value when the
 * dialog is accepted. The seek bar is offset by 5 from the stored balance, so binding adds 5 and
 * reading subtracts 5. On a positive close the value goes to prefStereoBalance, and the service's
 * player reapplies its volume if it exists.
 */
package com.teldefen;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.teldefen.direct.R;

public class BalancePreferenceDialog extends PreferenceDialogFragmentCompat {

    SeekBar balanceSeekBar;

    /**
     * Puts the preference key under "key" in the arguments, which is where
     * PreferenceDialogFragmentCompat looks up its preference.
     */
    public static BalancePreferenceDialog newInstance(String key) {
        final BalancePreferenceDialog fragment = new BalancePreferenceDialog();

        final Bundle b = new Bundle(1);
        b.putString("key", key);
        fragment.setArguments(b);

        return fragment;
    }

    @Override
    protected void onBindDialogView(final View view) {
        balanceSeekBar = (SeekBar) view.findViewById(R.id.balanceSeekBar);
        // A stored balance of -2 shows as progress 3, and 0 shows as 5.
        balanceSeekBar.setProgress(Prefs.getInt("prefStereoBalance") +5);
        balanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {}
        });
    }

    @Override
    public void onDialogClosed(boolean positiveResult)
    {
        if(!positiveResult) return;

        // Written before applyVolume, because the player reads the balance back from Prefs.
        Prefs.setInt("prefStereoBalance", getBalance());

        if(FPService.mediaPlayer != null) FPService.mediaPlayer.applyVolume();
    }

    public int getBalance()
    {
        return balanceSeekBar.getProgress()-5;
    }
}
