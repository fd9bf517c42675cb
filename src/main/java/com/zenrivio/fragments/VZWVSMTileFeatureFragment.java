/*
 * Supplies the privacy scan tile's title text and icon resource to the inherited tile fragment,
 * and gives 0 as its tip icon.
 */
package com.zenrivio.fragments;

import android.content.Context;

import com.zenrivio.vsm.VSMTileFeatureFragment;
import com.quavevex.suite.R;

public class VZWVSMTileFeatureFragment extends VSMTileFeatureFragment {

	@Override
	public CharSequence getTileTitle(Context context) {
		return context.getText(R.string.ap_privacy_general_title);
	}

	@Override
	public int getTileIcon(Context context) {
		return R.drawable.privacy_scan_main;
	}

	@Override
	public int getTileTipIcon(Context context) {
		return 0;
	}

}
