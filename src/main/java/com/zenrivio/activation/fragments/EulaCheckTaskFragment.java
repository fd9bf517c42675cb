/*
 * Decides at startup whether the user must see the license agreement before onboarding. runTask
 * skips the agreement when registration storage is absent or onboarding is done; it then opens
 * onboarding only if the branding state is nonzero, and otherwise finishes the task. Otherwise it
 * clears stored onboarding settings and, on a background thread, loads the agreement and privacy
 * URLs and starts WelcomeActivity for a result with request code 10001. onActivityResult continues
 * to onboarding on acceptance, and on anything else clears the activity stack and kills the
 * process.
 */
package com.zenrivio.activation.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.zenrivio.activation.WelcomeActivity;
import com.zenrivio.activitystack.ActivityStackLauncher;
import com.zenrivio.activitystack.ActivityStackTarget;
import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.dynamicbranding.DynamicBrandingManager;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.unifiedregistration.resources.R;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.EulaScheduler;

public class EulaCheckTaskFragment extends TaskFragment {
	
	private static final String TAG = EulaCheckTaskFragment.class.getSimpleName();
	/**
	 * Extra keys under which addListener passes the two URLs to WelcomeActivity; the receiving
	 * side has to read the same keys.
	 */
	private final String eulaUrlKey = "eulaurl";
	private final String privacyUrlKey = "privacyurl";
    
	@Override
	public void runTask() {
	    final Activity activity = getActivity();
	    if (activity != null) {
    	    final RegistrationStorage storage = RegistrationStorage
                    .getInstance(activity);
    	    // A null storage is handled like finished onboarding, so the agreement screen is
    	    // skipped.
    	    if (storage == null || storage.isOnboardingDone()) {
    	        DynamicBrandingManager dbMgr = new DynamicBrandingManager(activity);
    	        if (dbMgr.getBrandingState() != 0) {
    	            launchOnboarding();
    	        } else {
    	            finishTask();
    	        }
    	    } else {
                // Removes stored onboarding progress before the agreement flow begins.
                SettingsStore cm = SettingsStore.getInstance(getActivity());
                cm.removeSetting("ON_BOARDING_REMOVE_ADS_STATUS");
                cm.removeSetting("ON_BOARDING_ACCESSIBILITY_PERMISSION");
                cm.removeSetting("ON_BOARDING_ACCESSIBILITY_PERMISSION");

                // The URLs load on a background thread; the activity captured above is passed in,
                // while addListener re-reads getActivity and returns early if the fragment is
                // detached by then.
                BackgroundExecutor.execute(new Runnable() {
                    
                    @Override
                    public void run() {
                        loadEulaAndShow(activity);
                    }
                });
            }
	    } else {
	        finishTask();
	    }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 10001 together with RESULT_OK counts as acceptance; a cancel, any
        // other result code, or another request code all take the decline path.
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            //Eula Accepted handle next step
            launchOnboarding();
        } else {
            //Eula Declined
            final Activity activity = getActivity();
            if(activity != null) {
                new ActivityStackLauncher(activity.getApplicationContext())
                    .launch(ActivityStackTarget.CLEAR);
            }
            // The process is killed even when no activity is left to clear the stack from.
            Process.killProcess(Process.myPid());
        }
    }

	/**
	 * Starts WelcomeActivity for a result carrying both URLs; the reply returns to
	 * onActivityResult under request code 10001.
	 */
	private void addListener(EulaUrls urls) {
	    final Activity activity = getActivity();
	    if (activity == null) {
	        return;
	    }
	    Intent intent = new Intent(
                activity.getApplicationContext(),
                WelcomeActivity.class);
        // SINGLE_TOP reuses WelcomeActivity if it is already on top instead of stacking another
        // copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(eulaUrlKey, urls.getEulaUrl());
        intent.putExtra(privacyUrlKey, urls.getPrivacyUrl());
        startActivityForResult(intent, 10001);
	}

	/**
	 * Starts the scheduler first, then has eUrls load the URLs from it, then hands them to
	 * addListener.
	 */
	private void loadEulaAndShow(Context ctx) {
        EulaUrls eUrls = new EulaUrls(ctx);
        final EulaScheduler eulaSched = new EulaScheduler(ctx);
        eulaSched.start();
        eUrls.loadFrom(eulaSched);
        addListener(eUrls);
    }

    private void launchOnboarding() {
        // CLEAR_TOP drops activities above an existing onboarding instance, and finishing the host
        // removes this screen from the back stack.
        startActivity(IntentFactory.create(getActivity(), "mcafee.intent.action.onboarding")
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        getActivity().overridePendingTransition(R.anim.slideinleft, R.anim.slideoutleft);
        getActivity().finish();
    }
}
