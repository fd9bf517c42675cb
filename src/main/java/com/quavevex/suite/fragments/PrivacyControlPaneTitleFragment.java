/*
 * A list-group pane title that hides itself whenever its feature is not visible. The check runs
 * again on each resume and treats a detached fragment as not visible.
 */
package com.quavevex.suite.fragments;

import com.zenrivio.fragment.toolkit.ListGroupFragment;

public class PrivacyControlPaneTitleFragment extends ListGroupFragment {

	public PrivacyControlPaneTitleFragment() {
	}

	@Override
	protected boolean isFeatureVisible() {
		if (getActivity() == null)
			return false;
		return super.isFeatureVisible();
	}

	@Override
    public void onResume() {
        super.onResume();
        boolean isFeatureVisible = isFeatureVisible();
        setHidden(!isFeatureVisible);
    }
}
