/*
 * Menu entry for the wipe feature that names WipeFragment as its target by class string, with its
 * own icons and title and a permission list taken from WipeFragment.permissionByKey.
 */
package com.ixsarix.fragments;

import android.content.Context;
import android.os.Bundle;

import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.ixsarix.resources.R;
import com.ixsarix.commands.WipeCommand;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.HashSet;
import java.util.Set;

public class WipeEntryFragment extends FeatureFragment {

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);

        mAttrFeature = context.getString(R.string.feature_wipe);
        mAttrIcon = R.drawable.ws_wipe_all_data;
        mAttrDisabledIcon = R.drawable.ws_wipe_all_data_disabled;
        mAttrTitle = context.getText(R.string.ws_wipe_fragment_title);
        // Target fragment named by fully qualified class string, so a rename of WipeFragment must
        // update it.
        mAttrFragmentClass = "com.ixsarix.fragments.WipeFragment";

        mConfigFeaturePermission = true;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setBackgroundResource(R.drawable.bg_entry, 2);
    }

    /**
     * Collects permissions for keys c and mc, plus cl and m only with telephony hardware. The
     * HashSet merges a permission shared by several keys, and the array order is not fixed.
     * Returns null, not an empty array, when there is no activity.
     */
    @Override
    public String[] getPermissions() {
        Context context = getActivity();
        if (context == null) {
            return null;
        }
        Set<String> permissionList = new HashSet();
        permissionList.add(WipeFragment.permissionByKey.get(WipeCommand.Keys.c));
        permissionList.add(WipeFragment.permissionByKey.get(WipeCommand.Keys.mc));
        if (CommonPhoneUtils.hasTelephonyHardware(getActivity())) {
            permissionList.add(WipeFragment.permissionByKey.get(WipeCommand.Keys.cl));
            permissionList.add(WipeFragment.permissionByKey.get(WipeCommand.Keys.m));
        }
        return permissionList.toArray(new String[0]);
    }



    @Override
    public String getTrigger() {
        return "Wipe";
    }

}
