/*
 * Shows an upsell banner that opens a quick tour when tapped, and shows itself only when the tour
 * settings call for it and a shared banner slot allows it. Each time the fragment resumes, it
 * registers an observer with BannerSlotManager and re-evaluates its visibility. That observer,
 * license changes and resumes all lead to updateVisibility on the UI thread. On pause, the
 * fragment unregisters the observer and releases its slot, so another banner can take the slot
 * while this one is not in the foreground. takeAction picks between the MLS tour and the plain
 * tour, using the same config flag that updateVisibility reads.
 */
package com.zenrivio.activation.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.MessageToast;
import com.zenrivio.fragment.toolkit.BannerFragment;
import com.zenrivio.fragment.toolkit.PrioritizedFragment;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.unifiedregistration.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.Observable;
import java.util.Observer;

public class QuickTourBannerFragment extends BannerFragment implements LicenseListener{
    
    /**
     * Shared by the observer and the license callback, so every refresh path runs the same
     * visibility check.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            updateVisibility();
        }
    };
    
    private final Observer licenseObserver = new Observer() {
        @Override
        public void update(Observable arg0, Object arg1) {
            // Notifications can arrive after the fragment is detached, so a null activity means
            // the refresh is skipped.
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(refreshTask);
            }
        }
    };
    
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrTitle = context.getText(R.string.qt_banner_text);
        mAttrLayout = R.layout.quicktour_banner;
        // The banner cannot be dismissed by the user; it goes away only when updateVisibility
        // hides it.
        closeable = false;
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        
        Logger.debug("QuickTourBannerFragment", "onCreateView");
        
        setRiskLevel(RiskLevel.Upsell);
        // The indicator is hidden and the summary cleared, so the banner shows only the title set
        // in onInitializeAttributes.
        indicatorView.setVisibility(View.GONE);
        setSummary(null);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        BannerSlotManager.getInstance().register(licenseObserver);
        // Called after registering, so the banner reflects the current state even if no
        // notification arrives.
        updateVisibility();
    }

    @Override
    public void onPause() {
        super.onPause();
        BannerSlotManager.getInstance().unregister(licenseObserver);
        // Releasing the slot here pairs with requestSlot in updateVisibility, which runs again on
        // the next resume.
        BannerSlotManager.getInstance().releaseSlot();
    }

    @Override
    public void onLicenseChanged() { 
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(refreshTask);
        }
    }

    @Override
    public boolean takeAction() {
        // Assumes the fragment is attached when the banner is tapped.
        Context context = getActivity().getApplicationContext();
        
        if(ConfigManager.getInstance(context).isMlsQuickTourShown()){
            // The MLS tour needs a connection; without one, a timeout error toast is shown and
            // nothing is launched.
            if(CommonPhoneUtils.isNetworkAvailable(getActivity())){
                Intent intent = QuaveVexIntents.SHOW_MLS_QUICKTOUR.getIntentObj(context);
                intent.putExtra("INTENT_EXTRA_MLS_TOUR", 3);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            } else {
                MessageToast.makeText(getActivity(), getString(R.string.ws_activation_error_timeout),
                        Toast.LENGTH_SHORT).show();
            }
        } else{
            startActivity(QuaveVexIntents.SHOW_QUICKTOUR.getIntentObj(context));
        }
        // Always reports the tap as handled, including when only the toast was shown.
        return true;
    }
    
    /**
     * update fragment visible state.
     */
    private void updateVisibility() {

        boolean hideFragment = true; // by default hide the fragment
        
        FragmentActivity activity = getActivity();
        if (activity == null) // do nothing in case of activity stops 
            return;        
        
        boolean showMlsQuickTour = ConfigManager.getInstance(activity).isMlsQuickTourShown();
        boolean mlsQuickTourComplete = SettingsStore.getInstance(activity).isMlsQuickTourComplete();
        boolean alreadyShowWelcome = RegistrationStorage.getInstance(activity).hasShownWelcome();
        boolean forceRegistration = ConfigManager.getInstance(activity).getBoolConfig(ConfigManager.Configuration.FORCE_REGISTRATION);
        // Both cases need forced registration to be off. The banner is a candidate when the MLS
        // tour is enabled but not complete, or when MLS is off and the welcome has not been shown.
        if ((showMlsQuickTour && mlsQuickTourComplete == false && forceRegistration == false) || 
                (showMlsQuickTour == false && alreadyShowWelcome == false && forceRegistration == false)) {               

            BannerSlotManager.getInstance().requestSlot();
            
            int visibleCount = 0;
            // If the parent fragment is not a PrioritizedFragment, hideFragment stays true and the
            // banner stays hidden even after a slot is requested.
            Object fragment = getParentFragmentEx().getFragment();
            if (fragment instanceof PrioritizedFragment) {
                visibleCount = ((PrioritizedFragment)fragment).getVisibleCount();
                if(isHidden()) {// count this banner too while it is hidden
                    visibleCount++;
                }
                // Shown when it would be the only visible banner, or when no slot is taken.
                // Example: a visibleCount of 0 while hidden becomes 1, so the banner is shown
                // whatever the slot state.
                hideFragment = !((1 == visibleCount) || !BannerSlotManager.getInstance().isSlotTaken());
            }
        }

        if (Logger.isLoggable("QuickTourBannerFragment", 3)) {
            Logger.debug("QuickTourBannerFragment", "should show mls quick tour: " + showMlsQuickTour);
            Logger.debug("QuickTourBannerFragment", "mls quick tour complete: " + mlsQuickTourComplete);
            Logger.debug("QuickTourBannerFragment", "already show welcome: " + alreadyShowWelcome);
            Logger.debug("QuickTourBannerFragment", "force reg: " + forceRegistration);            
        }

        boolean shouldHide = !hideFragment;
        // shouldHide actually holds the wanted visible state, so setHidden runs only when the
        // current state differs. Example: hideFragment is false and isHidden() is true, so
        // shouldHide is true, matches isHidden(), and setHidden(false) is called.
        if (shouldHide == isHidden()) {
            setHidden(hideFragment);
        }

    }
}
