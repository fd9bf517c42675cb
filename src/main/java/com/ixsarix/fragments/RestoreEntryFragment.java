/*
 * Sets up the restore feature's entry screen tile: its feature name, icons, title, target fragment
 * class and background. It also lists the permissions the feature asks for, adding SMS reading
 * only on devices with telephony hardware below KitKat.
 */
package com.ixsarix.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.ixsarix.resources.R;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.HashSet;
import java.util.Set;

public class RestoreEntryFragment extends FeatureFragment {
	
	@Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        
        mAttrFeature = context.getString(R.string.feature_restore);
        mAttrIcon = R.drawable.ws_restore;
        mAttrDisabledIcon = R.drawable.ws_restore_disabled;
        mAttrTitle = context.getText(R.string.ws_restore_fragment_title);
        mAttrFragmentClass = "com.ixsarix.fragments.RestoreMenuFragment";
        // Makes the feature's permissions part of its configuration, using the list from
        // getPermissions.
        mConfigFeaturePermission = true;

    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		setBackgroundResource(R.drawable.bg_entry, 0);

	}
	
    @Override
    public String[] getPermissions() {
        Activity activity = getActivity();
        // Returns null instead of a list when the fragment is not attached.
        if(activity == null)
            return null;
        // A set, so a permission is never listed twice.
        Set<String> permissions = new HashSet<String>();
        permissions.add(Manifest.permission.READ_CONTACTS);

        // SMS reading is asked for only when both hold; from KitKat on, or without telephony, only
        // contacts are listed.
        if(CommonPhoneUtils.hasTelephonyHardware(activity)
           && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            permissions.add(Manifest.permission.READ_SMS);
        }

        return permissions.toArray(new String[0]);
    }

	@Override
    public String getTrigger() {
		return "Restore";
	}

}
