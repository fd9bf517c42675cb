/*
 * Runs the step after registration. For an activated user it either finishes the activity so that
 * a pending purchase screen is shown, runs the eligibility check once, or ends the step. For a
 * user who is not activated, it tries to start the upgrade flow. The eligibility check runs
 * through BackgroundExecutor, stores eligibility and catalog availability in settings, and decides
 * on the catalog. It then posts back through TaskRunner to open the post-registration screen after
 * a delay or fall back to upgrade. The fields carry results from the background runnable to the
 * posted ones, and onActivityResult handles results the upgrade helper does not consume.
 */
package com.zenrivio.fragments;

import android.content.Context;
import android.content.Intent;

import com.elmetor.analytics.api.Track;
import com.zenrivio.activities.UpgradeBaseActivity;
import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.debug.Tracer;
import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.launch.LaunchIntents;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.verizon.models.CheckEligibilityResponse;
import com.zenrivio.verizon.models.Item;
import com.zenrivio.wsstorage.SettingsStore;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;

import java.util.List;

public class PostRegistrationFragment extends VerizonTaskFragment {
    private static final String TAG = "PostRegistrationFragment";
    /**
     * Written in the background runnable and read in the posted one; it carries the catalog
     * decision between them.
     */
    private boolean showCatalogScreen;
    /**
     * Held in a field so the delayed runnable can start the intent built earlier in the posted
     * runnable.
     */
    private Intent postRegistrationIntent;
    /**
     * Stays null when the check returns null; it is still passed to shouldShowCatalog and put into
     * the intent extra.
     */
    private CheckEligibilityResponse eligibilityResponse;

    @Override
    public void onWirelessFlow() {
        final Context context = getActivity();
        boolean isActivated = SettingsStore.getInstance(context).isActivated();
        Intent intent = getActivity().getIntent();
        // A missing intent or missing TRIGGER extra yields null, which rules out the
        // purchase-screen branch below.
        String triggerExtra =
                intent!=null?intent.getStringExtra("TRIGGER"):null;
        if (isActivated) {
            // Finishing needs a non-null trigger other than MESSAGING and a pending purchase with
            // no subscription; for example, a null trigger falls through to the eligibility check.
            if (triggerExtra != null && !triggerExtra.equals("MESSAGING")
                    && shouldShowPurchaseScreen()) {
                // Going back to the purchase screen, so this activity is not kept.
                getActivity().finish();
            } else if (!LaunchIntents.hasCheckedEligibility(context)) {
                // Reached only while LaunchIntents reports that eligibility has not yet been
                // checked; once it has, the step just finishes.
                checkEligibilityAndShow();
            } else {
                notifyFinished();
            }
        } else if (!UpgradeBaseActivity.startUpgrade(null, this)) {
            notifyFinished();
        }
    }

    private void checkEligibilityAndShow() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    eligibilityResponse = LaunchIntents.checkEligibility(getActivity());
                    if(eligibilityResponse !=null) {
                        // Eligibility is stored as true only when the response code equals 245;
                        // any other code stores false.
                        VerizonSettings.getInstance(getActivity()).setEligibilityStatus(eligibilityResponse.getResponseCode() == 245);
                        List<Item> catalogItems = eligibilityResponse.getItems();
                        // Catalog availability is true only for a non-null, non-empty item list.
                        VerizonSettings.getInstance(getActivity()).setCatalogAvailable((catalogItems != null && !catalogItems.isEmpty()));
                    }
                    // Called even when the response is null, so that case is left to
                    // shouldShowCatalog.
                    showCatalogScreen = LaunchIntents.shouldShowCatalog(getActivity(),
                            eligibilityResponse);
                } catch (Exception e) {
                    Tracer.error(TAG, "Ex : " + e);
                    showCatalogScreen = false;
                }

                Tracer.debug(TAG, "Show catalog screen: " + showCatalogScreen);

                TaskRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        final Context context = getActivity();
                        // The fragment may have been detached while the check ran; the runnable
                        // then does nothing and notifyFinished is never called.
                        if (context == null) {
                            return;
                        }

                        if (showCatalogScreen) {
                            //For analytics
                            VerizonSettings.getInstance(getActivity()).setPurchaseTrigger(getString(R.string.registration));
                            trackCatalogShown(showCatalogScreen);
                            //Showing Catalog screen for desired action for analytics purpose
                            AnalyticsEvents.trackEvent(getActivity().getApplicationContext(),
                                    VZGAEvent.PURCHASE_DESIRED, getString(R.string.registration), null, null);
                            postRegistrationIntent = QuaveVexIntents.POST_REGISTRATION_ACTIVITY.getIntentObj(context)
                                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            // The response, possibly null, travels to the post-registration screen
                            // with the trigger action set to registration.
                            postRegistrationIntent.putExtra("CheckEligibilityResult", eligibilityResponse);
                            postRegistrationIntent.putExtra(getString(R.string.last_trigger_action), getString(R.string.registration));
                            // The screen opens after a delay of 2000 and the host finishes; the
                            // null check guards against detaching during that wait.
                            TaskRunner.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    getActivity().startActivity(postRegistrationIntent);
                                    getActivity().finish();
                                }
                            }, 2000L);
                        } else if (!UpgradeBaseActivity.startUpgrade(null, PostRegistrationFragment.this)) {
                            notifyFinished();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only when the upgrade helper does not consume the result: a flow both done and skipped
        // opens the main screen and finishes the host, any other state reopens the upgrade screen
        // and keeps the host.
        if (!UpgradeBaseActivity.handleUpgradeResult(this, requestCode, resultCode, data)) {
            if (SettingsStore.getInstance(getActivity()).isUpgradeFlowDone() && SettingsStore.getInstance(getActivity()).isUpgradeFlowSkipped()) {
                UpgradeBaseActivity.launchMainScreen(getActivity());
                getActivity().finish();
            } else {
                UpgradeBaseActivity.launchUpgradeScreen(getActivity());
            }
        }
    }

    private void trackCatalogShown(boolean showCatalogScreen) {
        // Stored as the string "true" or "false" under is_catalog_items_shown.
        Track.userAttribute().add("is_catalog_items_shown", String.valueOf(showCatalogScreen)).finish();
    }

    /**
     * True only when the user is not subscribed and a purchase is pending.
     */
    private boolean shouldShowPurchaseScreen() {
        return !LaunchIntents.isSubscribed(getActivity())
                && UpgradeBaseActivity.isPurchasePending(getActivity());
    }
}
