package com.ixsarix.utils.features;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.ixsarix.resources.R;
import com.ixsarix.dataStorage.WSFeatureConfig;

/**
 * The plans screen's list of what a subscription gives: lock, wipe and locate, each marked as in
 * the current licence or not.
 */
public class FeaturesPaneHelper {

	public static void populate(Context context, LinearLayout pane) {
		if (pane == null) {
			return;
		}
		pane.removeAllViews();
		add(context, pane, R.string.ws_lock, WSFeatureConfig.ELock_Device.isEnabled(context));
		add(context, pane, R.string.ws_wipe, WSFeatureConfig.EWipe_PIM.isEnabled(context));
		add(context, pane, R.string.ws_locate, WSFeatureConfig.ETrack_Location.isEnabled(context));
	}

	private static void add(Context context, LinearLayout pane, int name, boolean enabled) {
		TextView row = new TextView(context);
		row.setText((enabled ? "\u2713 " : "\u2717 ") + context.getString(name));
		pane.addView(row);
	}
}
