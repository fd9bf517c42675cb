/*
 * Adds one options-menu entry that opens DisconnectActivity in disconnect mode and otherwise
 * starts an uninstall flow. The mode and title are fixed once during attribute initialisation.
 * Visibility is re-checked against the config each time the menu is prepared, and every tap files
 * a report before acting.
 */
package com.ixsarix.fragments;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.report.Report;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.activities.DisconnectActivity;
import com.ixsarix.managers.DeviceAdminManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

public class UninstallMenuFragment extends MenuFragment {

	private boolean disconnectMode=true;
	
	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);

		menuIcon = R.drawable.ws_uninstall;
		// Places the entry just after the about entry, for example 600 when menu_about is 500. The
		// id reuses that number, and onPrepareOptionsMenu finds the item by it.
		menuOrder = context.getResources().getInteger(R.integer.menu_about) + 100;
		menuId = menuOrder;
		// Computed once here, so later changes to the system-app status or config do not switch
		// the title or the tap behaviour.
		disconnectMode=isDisconnectEnabled(context);
		if(disconnectMode){
			menuTitle = context.getText(R.string.disconnect_string);	
		}else{
			menuTitle = context.getText(R.string.uninstall_string);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		Context context = getActivity();
		// Without an activity the config cannot be read, so the menu is left unprepared.
		if(context==null)
			return;
		super.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(menuId);
		if(item!=null){
			boolean visible=ConfigManager.getInstance(context).isUninstallOptionShown();
			if (Logger.isLoggable("UninstallMenuFragment", Log.DEBUG))
				Logger.debug("UninstallMenuFragment", "the menu visible is "+visible);
			item.setVisible(visible);
		}
	}
	boolean isDisconnectEnabled(Context context){
		boolean isSytemApp=CommonPhoneUtils.isSystemApp(context, context.getPackageName());
		boolean isConfigurationEnabled=ConfigManager.getInstance(context).getBoolConfig(ConfigManager.Configuration.SHOW_DISCONNECT);
		if (Logger.isLoggable("UninstallMenuFragment", Log.DEBUG)){
			Logger.debug("UninstallMenuFragment", "the isConfigurationEnabled is "+isConfigurationEnabled);
			Logger.debug("UninstallMenuFragment", "the isSytemApp is "+isSytemApp);
		}
		// Disconnect mode needs both the SHOW_DISCONNECT config and system-app status. The
		// non-short-circuit & is harmless because both values are already computed.
		return isConfigurationEnabled&isSytemApp;
		
	}
	
	@Override
	public boolean takeAction() {
		// The report is filed before any branch, so it is sent in both modes.
		checkReportEvent();
		Context context = getActivity().getApplicationContext();
			if(disconnectMode){
				Intent disconn= new Intent(context,
                        DisconnectActivity.class);
				startActivity(disconn);
				return true;
			}
			// Only at device tier 8 or above with an active device admin does the dedicated
			// uninstall activity open, with GO_BACK_ON_CANCEL set. All other cases use
			// uninstallWithFeedback.
			if (CommonPhoneUtils.getDeviceTier(context) >= 8) {
	            if(DeviceAdminManager.getInstance(context).isDeviceAdminActive()) {
	            	Intent um = QuaveVexIntents.UNINTALL_ACTIVITY
                    .getIntentObj(context).putExtra("GO_BACK_ON_CANCEL", true);
	                startActivity(um);
	                return true;
	            }
	        }
			CommonPhoneUtils.uninstallWithFeedback(context);
			return true;
	}
	
	@Override
	protected boolean onPrepareReport(Report info) {
		// Sends the same fields, labelled Uninstall, whichever mode is active. Returning true lets
		// the report go ahead.
		info.putField("event", "application_header_context_menu");
		info.putField("feature", "General");
		info.putField("category", "Application");
		info.putField("action", "Header - Context Menu");
		info.putField("interactive","true");
		info.putField("userInitiated", "true");
		info.putField("label", "Uninstall");
		return true;
	}

}
