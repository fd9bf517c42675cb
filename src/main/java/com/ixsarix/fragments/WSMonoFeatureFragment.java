/*
 * The feature counts as enabled only when the base check passes and the "user_registered"
 * preference is true.
 */
package com.ixsarix.fragments;

import com.zenrivio.fragment.toolkit.MonoFeatureFragment;
import com.zenrivio.preferences.PreferenceReader;

public class WSMonoFeatureFragment extends MonoFeatureFragment {

    public WSMonoFeatureFragment() {
    }
    @Override
    protected boolean isFeatureEnable() {
        return super.isFeatureEnable() && PreferenceReader.getBoolean(getActivity(),
				"user_registered");
    }
}
