/*
 * Shows an uninstall-protection entry whose icon pair depends on the Android version. Its summary
 * shows on or off according to whether device admin is active. The summary is refreshed on each
 * resume. A tap on the enabled feature starts an activity by action string with a dialog id,
 * set-up when admin is inactive and activated otherwise. A disabled feature falls back to the
 * inherited disabled action.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.ixsarix.resources.R;
import com.ixsarix.managers.DeviceAdminManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants;

public class UninstallProtectionEntryFragment extends FeatureFragment {
	
	@Override
	protected void onInitializeAttributes(Context context) {
	    super.onInitializeAttributes(context);

	    mAttrFeature = context.getString(R.string.feature_lock);
	    // Below Android N (API 24) one icon pair is used, and from N onward the other.
	    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mAttrIcon = R.drawable.ws_uninstall_protection;
            mAttrDisabledIcon = R.drawable.ws_uninstall_protection_disabled;
        }
	    else
	    {
            mAttrIcon = R.drawable.ws_capturecam;
            mAttrDisabledIcon = R.drawable.ws_capturecam_disabled;
        }

	    mAttrTitle = context.getText(R.string.ws_unistall_protection);
	}

    @Override
    public void onResume() {
        super.onResume();
        updateSummary();
    }

    private void updateSummary() {
        Activity activity = getActivity();
        View view = getView();
        // Both the activity and the view are required, because resources, device-admin state and
        // the summary view all come from them.
        if (activity == null || view == null) {
            return;
        }

        TextView summary = view.findViewById(R.id.summary);
        summary.setGravity(Gravity.CENTER_VERTICAL);

		// Gravity is already applied, but a disabled feature leaves the text, icon and visibility
		// unchanged.
		if (!isFeatureEnable()) {
			return;
		}

		int colorID = R.color.text_safe;
		int stateID = R.string.state_on;
		int iconID = R.drawable.ic_safe;

		// The defaults describe the protected state and switch to the reminder colour, off text
		// and reminder icon when device admin is not active.
		if (!DeviceAdminManager.getInstance(activity).isDeviceAdminActive()) {
			colorID = R.color.text_reminder;
			stateID = R.string.state_off;
			iconID = R.drawable.ic_reminder;
		}
		// The alpha byte is masked off and padded to six hex digits, so 0xFF00A000 is written as
		// "#00A000".
		summary.setText(Html.fromHtml(String.format(
				"<font>%s</font><font color=\"#%06X\">%s  </font>",
				activity.getString(R.string.ws_dp_state_uninstall_protection_prefix2),
				(0xFFFFFF &
						activity.getResources().getColor(colorID)),
				activity.getString(stateID))));
		CommonPhoneUtils.setCompoundDrawablesRes(
				summary, iconID, 0, 0, 0);

		summary.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean takeAction() {
        Activity activity = getActivity();
        if(activity == null) {
            return false;
        }
        if (isFeatureEnable()) {

            // An implicit intent resolved by whichever activity declares this action. The extra
            // tells it which dialog to show.
            Intent showUninstallProtectionDialogIntent =
                    new Intent("com.ixsarix.show_uninstall_protection");

            if (!DeviceAdminManager.getInstance(activity).isDeviceAdminActive()) {
                showUninstallProtectionDialogIntent.putExtra("uninstall.protection.dialog.id",
                        Constants.DialogID.UNINSTALL_PROTECTION_SET_UP.getID());
            } else {
                showUninstallProtectionDialogIntent.putExtra("uninstall.protection.dialog.id",
                        Constants.DialogID.UNINSTALL_PROTECTION_ACTIVATED.getID());
            }

            // CLEAR_TOP reuses an existing instance of the target activity in the task and clears
            // the activities above it, rather than stacking a new copy.
            showUninstallProtectionDialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(showUninstallProtectionDialogIntent);

        } else {
            // The disabled action comes from the superclass attributes.
            startActivity(mAttrDisabledAction);
        }
        return true;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setBackgroundResource(R.drawable.bg_entry, 0);
	}
}
