/*
 * Uses the Wi-Fi security settings layout for this sub-pane and writes the Wi-Fi security title
 * onto the host activity, both at creation and when the back stack pops back to this pane.
 */
package com.zenrivio.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.zenrivio.fragment.toolkit.PopBackStackListener;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.quavevex.suite.R;

public class VZWWiFiSecuritySettingsFragment extends SubPaneFragment implements PopBackStackListener {

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
        mAttrLayout = R.layout.wifi_security_settings;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateTitle(mAttrName);
    }
    
    public void updateTitle(String title) {
    	// The title is set on the activity itself, so the fragment must be attached when this
    	// runs.
    	final Activity activity = getActivity();        
    	activity.setTitle(getString(R.string.wifi_security_title));
    }
    
	@Override
	public void onPopBackStack() {
		// Sets the title again, because a pane that was on top may have changed the activity
		// title.
		updateTitle(getString(R.string.wifi_security_title));
		
	}
}
