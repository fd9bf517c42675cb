/*
 * Home-screen tile for the mugshot feature, shown as "capture cam". It supplies the tile's title,
 * icon, target action and antitheft category. A click attaches extras with trigger_id 1 before the
 * base click handling and records a card click for UI versions 7 and 8. The icon switches to a pro
 * variant when the feature is premium and the user is unpaid. A licence listener registered in
 * onAttach and removed in onDetach re-applies the logo when licensing changes.
 */
package com.quavevex.suite.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.zenrivio.analytics.Analytics;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.fragment.toolkit.FeatureCategory;
import com.zenrivio.fragment.toolkit.TileFeatureFragment;
import com.zenrivio.feature.FeatureUri;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.mms.resources.R;
import com.zenrivio.utils.UiConfig;
import com.zenrivio.widget.ImageView;

public class CaptureCamCardFragment extends TileFeatureFragment
        implements LicenseListener {

    private View camContainer;
    private Context appContext;
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        // The layout resource is set after the base attributes so it replaces whatever the base
        // class assigned.
        mAttrLayout = R.layout.capture_cam_layout;
    }

    @Override
    public void onClick(View v) {
        // The bundle is stored in mAttrExtras before super.onClick runs, so any use of it there
        // sees trigger_id 1.
        Bundle b = getFeatureCommonBundle("THIEF_CAM",
                "mcafee.intent.action.main.fd");
        b.putInt("trigger_id", 1);
        mAttrExtras = b;

        super.onClick(v);
        Analytics analytics = new Analytics();
        // Other UI versions record no click.
        if (UiConfig.uiVersion == 7) {
            analytics.trackCardClickForUi7(getContext(), "capture cam");
        } else if (UiConfig.uiVersion == 8) {
            analytics.trackCardClickForUi8(getContext(), "capture cam");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // camContainer is found in onActivityCreated, which comes before onResume. When the tile
        // should show but the UI version is not 8, its visibility is left unchanged; otherwise it
        // is hidden.
        if (captureCamCardFragmentShouldShow(getActivity()) && isFeatureVisible()) {
            if (UiConfig.uiVersion == 8) {
                camContainer.setVisibility(View.VISIBLE);
            }
        } else {
            camContainer.setVisibility(View.GONE);
        }

    }

    @Override
    public String getFeatureUri(Context context) {
        return context.getString(R.string.feature_mugshot);
    }

    @Override
    public String getTargetIntent(Context context) {
        return "mcafee.intent.action.main.fd";
    }

    @Override
    public boolean showEmptyView() {
        return false;
    }

    @Override
    public CharSequence getTileTitle(Context context) {
        return context.getText(R.string.capture_cam);
    }

    @Override
    public int getTileIcon(Context context) {
        if(Logger.isLoggable("CaptureCamCardFragment", Log.DEBUG))
        {
            Logger.d("CaptureCamCardFragment", "premium " + isFeaturePremium());
            Logger.d("CaptureCamCardFragment", "paid user " + isPaidUser(getContext()));
        }
        // Example: a premium feature with an unpaid user gives the pro icon; if either condition
        // fails, the plain icon is returned.
        if(isFeaturePremium() && !isPaidUser(getContext())) {
            return R.drawable.ic_capture_cam_pro;
        }
        return R.drawable.ic_capture_cam;
    }

    @Override
    public int getTileTipIcon(Context context) {
        if(Logger.isLoggable("CaptureCamCardFragment", Log.DEBUG))
        {
            Logger.d("CaptureCamCardFragment", "premium " + isFeaturePremium());
            Logger.d("CaptureCamCardFragment", "paid user " + isPaidUser(getContext()));
        }
        if(isFeaturePremium() && !isPaidUser(getContext())) {
            return R.drawable.ic_pro;
        }
        // 0 means no tip icon resource.
        return 0;
    }

    @Override
    public FeatureCategory getFeatureCategory() {
        return FeatureCategory.FEATURE_CATEGORY_ANTITHEFT;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The lookup goes through the activity's view tree, not the fragment's own view.
        camContainer = getActivity().findViewById(R.id.frame_capture_cam_container);
    }

    @Override
    protected boolean isFeaturePremium() {
        // Premium status is read fresh on each call from a FeatureUri built from the mugshot
        // feature string.
        FeatureUri fureature = new FeatureUri(getActivity(), getFeatureUri(getActivity()));
        return fureature.isPremium();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshCamLogo();
    }

    private void refreshCamLogo() {
        View view = getView();
        // getView() is non-null only between onViewCreated and view destruction, which limits when
        // this may run.
        ImageView logo = view.findViewById(R.id.img_cam_logo);
        logo.setImageResource(getTileIcon(getContext()));
    }

    @Override
    public void onLicenseChanged() {
        // Posting to the UI thread keeps the ImageView update there, whatever thread delivers the
        // licence change.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                refreshCamLogo();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context.getApplicationContext();
        // Registers this fragment as the listener; onDetach removes it using the same application
        // context.
        LicenseManager licenseManager = new LicenseManager(appContext);
        licenseManager.addListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LicenseManager licenseManager = new LicenseManager(appContext);
        licenseManager.removeListener(this);
    }
}
