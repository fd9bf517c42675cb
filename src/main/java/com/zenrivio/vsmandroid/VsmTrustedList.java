/*
 * Entry fragment that hides itself unless trusted threats or ignored files exist. While resumed,
 * it registers with both managers obtained from SdkManager. Each change callback posts
 * refreshVisibility to the UI thread, and onResume calls it directly to pick up changes made while
 * paused. isFeatureVisible applies the same item check on top of the feature-enabled flag.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.vsm.sdk.IgnoreFileManager;
import com.zenrivio.vsm.sdk.IgnoreFileManager.IgnoreFileEvent;
import com.zenrivio.vsm.sdk.IgnoreFileManager.IgnoreFileListener;
import com.zenrivio.vsm.sdk.SdkManager;
import com.zenrivio.vsm.sdk.TrustedThreatManager;
import com.zenrivio.vsm.sdk.TrustedThreatManager.TrustedThreatListener;

public class VsmTrustedList extends FeatureFragment implements  IgnoreFileListener, TrustedThreatListener {
	private TrustedThreatManager trustedThreatMgr = null;
	private IgnoreFileManager ignoreFileMgr = null;
	
	/**
	 * Both listener callbacks post this same runnable, so visibility is always recomputed on the
	 * UI thread.
	 */
	private final Runnable refreshRunnable = new Runnable(){
        @Override
        public void run(){
        	refreshVisibility();
        }
	};
	
	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);

		mAttrLayout = R.layout.vsm_trusted_list;
		mAttrTitle = context.getString(R.string.vsm_str_trusted_list_title);
		mAttrSummary = context.getString(R.string.vsm_str_trusted_list_desc);
		mAttrIcon = R.drawable.vsm_pup;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setBackgroundResource(R.drawable.bg_entry, 3);
	}
	
	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onLicenseChanged() {
		super.onLicenseChanged();

		// The update runs later, so the activity or view may be gone by then, in which case it
		// does nothing. Otherwise it restores the configured summary text and clears its
		// drawables.
		TaskRunner.post(new Runnable() {
			@Override
			public void run() {
				FragmentActivity activity = getActivity();
				View view = getView();
				if (activity != null && view != null) {
					// Update summary text.
					TextView summary = view.findViewById(R.id.summary);
					summary.setText(mAttrSummary);
					summary.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Both managers are looked up on every resume; either may be null, which counts as having
		// no items.
		trustedThreatMgr = (TrustedThreatManager) SdkManager.getInstance(getActivity().getApplicationContext()).getService("sdk:TrustedThreatMgr");
		if(trustedThreatMgr !=null){
		    trustedThreatMgr.registerListener(this);
		}

		ignoreFileMgr = (IgnoreFileManager) SdkManager.getInstance(getActivity().getApplicationContext()).getService("sdk:IgnoreFileMgr");
		if(ignoreFileMgr !=null){
			ignoreFileMgr.registerListener(this);
		}
		
		refreshVisibility();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		if(trustedThreatMgr !=null){
		    trustedThreatMgr.unregisterListener(this);
		}

		if(ignoreFileMgr !=null){
		    ignoreFileMgr.unregisterListener(this);
		}
	}

	public void onStart()
	{
		super.onStart();
	}

	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onTrustedThreatsChanged() {
		Activity activity = getActivity();
		if(activity !=null){
    		activity.runOnUiThread(refreshRunnable);
		}
	}

	@Override
	public void onIgnoreFileChanged(IgnoreFileEvent event) {
		Activity activity = getActivity();
		if(activity !=null){
    		activity.runOnUiThread(refreshRunnable);
		}
	}

	private void refreshVisibility(){
		if(getActivity() !=null){
		    boolean hasItems = hasTrustedItems();
			// Acts only when the hidden flag disagrees with the data, either items present while
			// hidden or none while shown. For example, hasItems true and isHidden true calls
			// setHidden(false).
			if(hasItems == isHidden()){
		        setHidden(!hasItems);
			}
		}
	}

	private boolean hasTrustedItems() {
		// A null manager, a null list and an empty list all count as no items.
		boolean hasTrustedThreat = (trustedThreatMgr !=null && trustedThreatMgr.getTrustedThreats() != null && !trustedThreatMgr.getTrustedThreats().isEmpty());
		boolean hasIgnoreFile = (ignoreFileMgr !=null && ignoreFileMgr.getIgnoredFiles() != null && !ignoreFileMgr.getIgnoredFiles().isEmpty());
		return hasTrustedThreat || hasIgnoreFile;
	}

	@Override
	protected boolean isFeatureVisible() {
		return super.isFeatureEnable() && hasTrustedItems();
	}
}
