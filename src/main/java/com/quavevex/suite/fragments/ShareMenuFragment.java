/*
 * An options-menu entry for sharing whose visibility depends on two settings and whose taps are
 * reported as analytics events. Attribute setup gives the title, icon and order, and the order is
 * also used as the item id. onPrepareOptionsMenu finds the item by that id and then updates its
 * visibility; takeAction reports the tap.
 */
package com.quavevex.suite.fragments;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.mms.resources.R;
import com.zenrivio.report.Report;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.wsstorage.ConfigManager;

public class ShareMenuFragment extends MenuFragment {

	private MenuItem shareMenuItem = null;

    public ShareMenuFragment() {
    }

    @Override
    protected void onInitializeAttributes(Context context) {
    	super.onInitializeAttributes(context);
		menuTitle = context.getText(R.string.share_menu_text);
		menuOrder = context.getResources().getInteger(R.integer.menu_share);
		// findItem in onPrepareOptionsMenu relies on the id being equal to the menu_share order
		// value.
		menuId = menuOrder;
		menuIcon = R.drawable.share_menu;
	}  
	
	@Override
    public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// If the menu has no item with this id, findItem returns null, and
		// updateShareMenuVisibility then does nothing.
		shareMenuItem = menu.findItem(menuId);
		updateShareMenuVisibility();
	}

	@Override
	public boolean takeAction() {
		checkReportEvent();
		// checkReportEvent always runs first; the return value only tells whether the fragment is
		// still attached.
		return getActivity() != null;
	}

	private void updateShareMenuVisibility() {
		if (shareMenuItem != null) {
			FragmentActivity fragmentActivity = getActivity();
			if (fragmentActivity == null) {
				return;
			}
			if (shareMenuItem != null) {
				// The item is shown only when the config switch is on and the share manager's
				// "enabled" setting, which defaults to true, is also true. For example, a switch
				// that is on with no stored setting shows the item.
				if(ConfigManager.getInstance(fragmentActivity).getBoolConfig(ConfigManager.Configuration.ENABLE_SHARE_MENU_OPTION)) {
					shareMenuItem.setVisible(ShareManager.getBooleanSetting(fragmentActivity, "enabled", true));
				} else {
					shareMenuItem.setVisible(false);
				}
			}
		}
	}

	@Override
	protected boolean onPrepareReport(Report report) {
		// Fixed analytics fields describing a user-initiated tap on Share in the header context
		// menu.
		report.putField("event", "application_header_context_menu"); //$NON-NLS-1$
		report.putField("feature", "General"); //$NON-NLS-1$
		report.putField("category", "Application"); //$NON-NLS-1$
		report.putField("action", "Header - Context Menu"); //$NON-NLS-1$
		report.putField("interactive", "true"); //$NON-NLS-1$
		report.putField("userInitiated", "true"); //$NON-NLS-1$
		report.putField("label", "Share"); //$NON-NLS-1$
		return true;
	}
}
