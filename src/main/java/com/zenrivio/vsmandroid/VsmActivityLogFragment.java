/*
 * Sets the attributes of a MenuFragment: the vsm_log menu and its item id, plus the LogFragment
 * class, subPane container and VSMStack stack it works with.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;

import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.vsm.resources.R;

public class VsmActivityLogFragment extends MenuFragment {

	@Override
	protected void onInitializeAttributes(Context aContext) {
		super.onInitializeAttributes(aContext);
		
		menuRes = R.menu.vsm_log;
		menuId = R.id.vsm_menu_log;

        mAttrFragmentClass = "com.zenrivio.vsmandroid.LogFragment";
        mAttrFragmentContainerView = R.id.subPane;
        mAttrFragmentStack = "VSMStack";
			
	}
}
