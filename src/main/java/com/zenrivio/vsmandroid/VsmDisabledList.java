/*
 * Feature entry for the trusted threat list; it stays hidden unless the base feature is enabled
 * and TrustedThreatManager reports at least one trusted threat. Each onResume fetches the manager
 * from SdkManager, registers for change callbacks and re-evaluates visibility; onPause
 * unregisters. A change callback re-runs the same check on the UI thread through mRefreshRunnable.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.vsm.sdk.SdkManager;
import com.zenrivio.vsm.sdk.TrustedThreatManager;

public class VsmDisabledList extends FeatureFragment implements TrustedThreatManager.TrustedThreatListener {
	
	private TrustedThreatManager mTrustedThreatMgr = null;

	@Override
	protected void onInitializeAttributes(Context aContext) {
		super.onInitializeAttributes(aContext);
		
		mAttrTitle = aContext.getString(R.string.vsm_str_disabled_list_title);
		mAttrSummary = aContext.getString(R.string.vsm_str_disabled_list_desc);
		mAttrIcon = R.drawable.vsm_pup;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		SdkManager sdk = SdkManager.getInstance(getActivity().getApplicationContext());
		// Fetched again on every resume. When the lookup returns null, no listener is registered
		// and refreshList hides the entry, because hasTrustedThreats is false.
		mTrustedThreatMgr = (TrustedThreatManager) sdk.get("sdk:TrustedThreatMgr");
		if (mTrustedThreatMgr != null) {
			mTrustedThreatMgr.registerListener(this);
		}
		refreshList();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (mTrustedThreatMgr != null) {
			mTrustedThreatMgr.unregisterListener(this);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onTrustedThreatsChanged() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(mRefreshRunnable);
		}
	}
	
	private final Runnable mRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			refreshList();
		}
	};
	
	private void refreshList() {
		// Skipped when the fragment has no activity, as when the posted runnable runs after
		// detach.
		if (getActivity() != null) {
			setHidden(!isFeatureVisible());
		}
	}
	
	private boolean hasTrustedThreats() {
		// A null list and an empty list both count as no trusted threats; getTrustedThreats is
		// called once for each of the two checks.
		return (mTrustedThreatMgr != null && mTrustedThreatMgr.getTrustedThreats() != null 
				&& !mTrustedThreatMgr.getTrustedThreats().isEmpty());
	}

	@Override
    protected boolean isFeatureVisible() {
		// Both conditions must hold, so an enabled feature with no trusted threats stays hidden.
		return super.isFeatureEnable() && hasTrustedThreats();
    }
}
