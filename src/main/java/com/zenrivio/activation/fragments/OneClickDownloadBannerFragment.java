/*
 * Shows a non-closeable banner that offers a one-click download. It is visible only while no
 * action result is recorded, both the feature config and the top-banner config are on, the license
 * has not expired, and the user is registered. Between onStart and onStop it observes
 * ActionResultObservable and listens for license changes. Both callbacks move to the UI thread and
 * call updateVisibility, which recomputes the hidden state from actionResult and the current
 * settings. onStart also reads the current action result directly, so the banner is correct before
 * any notification arrives.
 */
package com.zenrivio.activation.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.fragment.toolkit.BannerFragment;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.unifiedregistration.resources.R;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.Observable;
import java.util.Observer;

public class OneClickDownloadBannerFragment extends BannerFragment implements LicenseListener, Observer {
    /**
     * -1 means no action result yet, and any other value hides the banner; it is written only on
     * the UI thread, in onStart and inside the runnable posted by update.
     */
    private int actionResult = -1;

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrTitle = context.getText(R.string.one_click_banner_ntf_title);
        mAttrSummary = context.getText(R.string.one_click_banner_summary);
        mAttrLayout = R.layout.one_click_banner;
        // Marked not closeable, so showing and hiding is left to updateVisibility.
        closeable = false;
        
        // Extras mark the banner's action as a one-click download with trigger value 0.
        Bundle extras = new Bundle();
        extras.putBoolean("mcafee.intent.action.ixsarix.oneclickdownload_extra", true);
        extras.putInt("mcafee.intent.action.ixsarix.oneclickdownload_extra_trigger", 0);
        mAttrExtras = extras;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view=super.onCreateView(inflater, container, savedInstanceState);
        Logger.debug("OneClickDownloadBannerFragment","onCreateView");
        setRiskLevel(RiskLevel.Upsell);
        // The indicator view is hidden after super.onCreateView has built it.
        indicatorView.setVisibility(View.GONE);
        return view;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        Logger.debug("OneClickDownloadBannerFragment","onStart");
        Activity activity=getActivity();
        if(activity!=null){
            // The observer and the listener are registered before the current result is read, so a
            // change after the read still reaches update.
            ActionResultObservable.getInstance(activity).addObserver(this);
            new LicenseManager(activity).addListener(this);
            actionResult = ActionResultObservable.getInstance(activity).getActionResult();
            updateVisibility();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.debug("OneClickDownloadBannerFragment","onStop");
        Activity activity=getActivity();
        if(activity!=null){
            new LicenseManager(activity).removeListener(this);
            ActionResultObservable.getInstance(activity).deleteObserver(this);
        }
    }
    
    @Override
    public void onLicenseChanged() {
        Logger.debug("OneClickDownloadBannerFragment","onLicenseChanged");
        final Activity activity = getActivity();
        if (activity != null) {
            // A license change may arrive off the UI thread, so the visibility update is posted to
            // it.
            activity.runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    updateVisibility();
                }
            });
        }
    }

    private void updateVisibility() {
        if (Logger.isLoggable("OneClickDownloadBannerFragment", 3)) {
            Logger.debug("OneClickDownloadBannerFragment", "updateVisibility actionResult = "+ actionResult);
        }
        Activity activity=getActivity();
        if(activity!=null){
            boolean isRegistered = PreferenceReader.getBoolean(activity, "user_registered");
            // Milliseconds left until license expiry; for example, an expiry 1000 ms ahead gives
            // 1000 > 0 and passes, while an expiry already past gives a value of zero or less and
            // hides the banner.
            long timeDiff = new LicenseManager(activity).getExpiryTime() - System.currentTimeMillis();
            
            // All five conditions must hold for the banner to show; failing any one of them hides
            // it.
            if ((actionResult == -1)
                    && ConfigManager.getInstance(activity).getBoolConfig(ConfigManager.Configuration.ONECLICK_DOWNLOAD_ENABLED)
                    && timeDiff > 0
                    && isRegistered
                    && ConfigManager.getInstance(activity).getBoolConfig(ConfigManager.Configuration.IS_PROTECT_MORE_TOP_BANNER_ENABLED)) {
                setHidden(false);
            } else {
                setHidden(true);
            }
        }
    }

    @Override
    public void update(Observable observable, final Object data) {
        final Activity activity = getActivity();
        if (activity != null) {
            // The observable has to notify with an Integer, because a null argument would throw
            // when it is unboxed here.
            final int result = (Integer) data;
            if (Logger.isLoggable("OneClickDownloadBannerFragment", 3)) {
                Logger.debug("OneClickDownloadBannerFragment", "update actionResult = "+ result);
            }
            // actionResult is assigned inside the UI-thread runnable, so it only changes on the
            // thread where updateVisibility reads it.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    actionResult = result;
                    updateVisibility();
                }
            });
        }
    }
}
