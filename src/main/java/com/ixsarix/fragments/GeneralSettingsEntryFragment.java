/*
 * Acts like its parent on a license change only when the "user_registered" preference is true and
 * hides itself otherwise; each time it becomes hidden inside a SettingsActivity, it tells that
 * activity to dismiss its pending fragment.
 */
package com.ixsarix.fragments;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.app.SettingsActivity;
import com.zenrivio.preferences.PreferenceReader;

public class GeneralSettingsEntryFragment extends WSMonoFeatureFragment {

    @Override
    public void onLicenseChanged() {
        if(PreferenceReader.getBoolean(getActivity(), "user_registered")){
            super.onLicenseChanged();
        }else{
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
