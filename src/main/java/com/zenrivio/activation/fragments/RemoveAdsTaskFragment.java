/*
 * Runs as a task step that sends the user to a remove-ads screen when ads are currently visible
 * and the license is active. If the step is skipped, the task finishes normally. Returning from
 * the remove-ads screen, or executing while paused, finishes the hosting activity. The resumed
 * flag and the status image come from the lifecycle callbacks, which execute reads.
 */
package com.zenrivio.activation.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.license.FeatureConfig;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.unifiedregistration.resources.R;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.SettingsStore;

public class RemoveAdsTaskFragment extends TaskFragment {

    /**
     * Starts true, so an execute before the first onResume takes the normal path.
     */
    private boolean resumed = true;
    private ImageView statusImage = null;
    
    @Override
    public void execute() {
    	boolean bAdsVisible = shouldShowAds();

		if (Logger.isLoggable("RemoveAdsTaskFragment", 3)) {
			Logger.debug("RemoveAdsTaskFragment", "ad visible " + bAdsVisible);
		}
		// While paused, the runnable stops any status animation and then closes the activity
		// instead of starting another screen.
		if (resumed) {
			if (isLicenseInactive()
					|| SettingsStore.getInstance(getActivity()).isAdsRemoved() || !bAdsVisible) {
				finishTask();
			} else {
				Intent intent = IntentFactory.createIntent(
						getActivity(), "mcafee.intent.action.removeads")
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, 1484);
			}
		} else {
			TaskRunner.post(new Runnable() {
				public void run() {
					if (statusImage != null) {
						if (statusImage.getBackground() != null) {
							// The background is cast directly, so img_status is expected to carry
							// an AnimationDrawable background when one is set.
							AnimationDrawable anim = (AnimationDrawable) statusImage
									.getBackground();
							anim.stop();
						}
					}
					getActivity().finish();
				}
			});
		}
    }

	@Override
	public void onResume() {
		super.onResume();
		FragmentActivity activity = getActivity();
		// Looked up again on every resume because the activity's views can be rebuilt.
		statusImage = activity.findViewById(R.id.img_status);
		resumed = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the remove-ads screen returns, the whole activity closes whatever the result code.
		if (requestCode == 1484) {
			getActivity().finish();
		}
	}
	
	private boolean isLicenseInactive() {
		FeatureConfig features = new LicenseManager(getActivity());
		// Statuses 3 and 4 are the only ones treated as inactive.
		return features.getStatus() == 3
				|| features.getStatus() == 4;
	}
	
	public boolean shouldShowAds() {
		boolean bAdVisible = false;
		Context context = getContext();
		SharedPreferences monetizationPreferences = context
				.getSharedPreferences("Monetization.bin",
						Context.MODE_PRIVATE);
		monetizationPreferences.getBoolean("CONFIG_LOADED", false);
		// The config is parsed as a decimal integer; a non-numeric value throws
		// NumberFormatException.
		int monetizationConfig = Integer.parseInt(SettingsStore.getInstance(getActivity())
				.getMonetizationConfig());
		if (Logger.isLoggable("RemoveAdsTaskFragment", 3)) {
			Logger.debug("RemoveAdsTaskFragment", "monetizationConfig " + monetizationConfig);
		}
		if (!MSSComponentConfig.ENoAds.isEnabled(context)) {
			// Ads count as visible only when bit 0x4000 is set. Example: "16385" gives 16385 &
			// 16384 = 16384, so true; "1" gives 0, so false. When ENoAds is enabled, the result
			// stays false.
			bAdVisible = (monetizationConfig & 0x4000) == 0x4000;
		}
		return bAdVisible;
	}

}
