/*
 * Settings entry that stays visible only for registered users: on a license change it hides itself
 * unless the user_registered preference is true, and once hidden inside a SettingsActivity it
 * dismisses that activity's pending fragment.
 */
package com.ixsarix.fragments;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.app.SettingsActivity;
import com.zenrivio.preferences.PreferenceReader;

public class DPSettingsEntryFragment extends WSMonoFeatureFragment {
	@Override
	public void onLicenseChanged() {
		if (PreferenceReader.getBoolean(getActivity(), "user_registered")) {
			super.onLicenseChanged();
		} else {
			setHidden(true);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		FragmentActivity activity = getActivity();
		if (activity instanceof SettingsActivity) {
			if (hidden) {
				((SettingsActivity) activity).dismissPendingFragment();
			}
		}
	}
}
