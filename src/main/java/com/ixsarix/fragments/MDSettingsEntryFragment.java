/*
 * Settings entry that, after a license change, keeps the parent's handling only for registered
 * users and hides itself otherwise; whenever it becomes hidden inside a SettingsActivity, it tells
 * that activity to dismiss its pending fragment.
 */
package com.ixsarix.fragments;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.app.SettingsActivity;
import com.zenrivio.preferences.PreferenceReader;

public class MDSettingsEntryFragment extends WSMonoFeatureFragment {

    @Override
    public void onLicenseChanged() {
        Context context = getActivity();
        if (PreferenceReader.getBoolean(context, "user_registered")) {
            super.onLicenseChanged();
        } else {
            setHidden(true);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        FragmentActivity activity = getActivity();
        if (activity instanceof SettingsActivity && hidden) {
            ((SettingsActivity) activity).dismissPendingFragment();
        }
    }
}
