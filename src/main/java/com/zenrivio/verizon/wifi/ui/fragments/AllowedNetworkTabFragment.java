/*
 * Titles a tab with the getWhitelistCount value, in singular or plural wording, and passes taps to
 * the parent's action only while that count is positive.
 */
package com.zenrivio.verizon.wifi.ui.fragments;

import com.quavevex.suite.R;

/**
 * Tab that takes the user to the Allowed Networks list screen.
 */
public class AllowedNetworkTabFragment extends AbstractSavedNetworksTabFragment {
	private int allowedNetworkCount = 0;

	@Override
	protected void updateContent() {
		this.allowedNetworkCount = getWhitelistCount();
		int stringId;
		if (this.allowedNetworkCount == 1) {
			stringId = R.string.allowed_network_tab_title;
		} else {
			stringId = R.string.allowed_networks_tab_title;
		}

		setTitle(getString(stringId, allowedNetworkCount));
		setContentEnabled(allowedNetworkCount > 0);
		setLeftIcon(false);

	}

	@Override
	public boolean takeAction() {
		// Uses the count cached by the last updateContent call, so when it is zero the tap is
		// consumed and nothing else happens.
		if (allowedNetworkCount > 0) {
			return super.takeAction();
		}
        return true;
	}


}
