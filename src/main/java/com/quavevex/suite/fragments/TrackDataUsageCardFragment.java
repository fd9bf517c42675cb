/*
 * A tile card for the data usage feature. It picks a pro or regular icon from the premium and paid
 * state and redraws that logo on the UI thread when the license changes. In onResume it hides its
 * container when the phone permission is present or the feature is not visible. When permissions
 * are granted, it opens the data usage screen in a new task. Click analytics depend on
 * UiConfig.uiVersion.
 */
package com.quavevex.suite.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.zenrivio.analytics.Analytics;
import com.zenrivio.fragment.toolkit.FeatureCategory;
import com.zenrivio.fragment.toolkit.TileFeatureFragment;
import com.zenrivio.mms.resources.R;
import com.zenrivio.utils.PermissionGuides;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.utils.UiConfig;
import com.zenrivio.widget.ImageView;
import com.ixsarix.utils.QuaveVexIntents;

public class TrackDataUsageCardFragment extends TileFeatureFragment {
    /**
     * This is looked up from the activity in onActivityCreated and stays null until then, while
     * onResume dereferences it.
     */
    private View dataUsageContainer;

    private Context appContext = null;

    public TrackDataUsageCardFragment() {
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrLayout = R.layout.track_data_usage_layout;
        // The application context is kept for isFeatureVisible and hasPhonePermission, which take
        // no context argument.
        appContext = context.getApplicationContext();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A granted permission or an invisible feature hides the card. Otherwise it is shown only
        // for uiVersion 8, and left as it was for other versions.
        if (hasPhonePermission() || !isFeatureVisible()) {
            dataUsageContainer.setVisibility(View.GONE);
        } else {
            if (UiConfig.uiVersion == 8) {
                dataUsageContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean isFeatureVisible() {
        return isCardVisible(appContext);
    }

    @Override
    public boolean isFeatureVisibleWithCheck(Context context) {
        // Unlike isFeatureVisible, this checks the attributes first and then evaluates visibility
        // with the supplied context instead of the stored application context.
        checkAttrFeature(context);
        checkFeatureUri(context);
        return isCardVisible(context);
    }

    @Override
    public int getTileIcon(Context context) {
        // For example, a premium feature with an unpaid user gives ic_data_monitor_pro, while a
        // paid user or a non-premium feature gives ic_data_monitor.
        if(isFeaturePremium() && !isPaidUser(getContext())) {
            return R.drawable.ic_data_monitor_pro;
        } else {
            return R.drawable.ic_data_monitor;
        }
    }

    @Override
    public int getTileTipIcon(Context context) {
        // The same rule as getTileIcon, so the tip icon and the tile icon always match.
        if(isFeaturePremium() && !isPaidUser(getContext())) {
            return R.drawable.ic_data_monitor_pro;
        } else {
            return R.drawable.ic_data_monitor;
        }
    }

    /**
     * Initializes the container view.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dataUsageContainer = getActivity().findViewById(R.id.frame_track_data_usage_container);
    }

    /**
     * Checks whether the phone state permission is available.
     *
     * @return true if the permission is granted or not needed.
     */
    private boolean hasPhonePermission() {
        // On API 23 or later it needs a host activity, feature support and READ_PHONE_STATE, and
        // returns false with no activity. Below 23 there are no runtime permissions, so it returns
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity() != null) {
                return PermissionUtils.isFeatureSupported(getActivity()) && PermissionUtils.hasPermission(appContext, Manifest.permission.READ_PHONE_STATE);
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        return false;
    }


    @Override
    public PermissionGuides.Data getPermissionGuideData() {
        return null;
    }


    @Override
    public boolean showEmptyView(){
        return false;
    }


    @Override
    public String[] getPermissions() {
        // API 26 or later asks for call-log and call permissions as well as phone state; older
        // versions ask only for phone state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE};
        } else {
            return new String[]{Manifest.permission.READ_PHONE_STATE};
        }
    }

    @Override
    public void onPermissionsGranted() {
        Intent in = QuaveVexIntents.DATAUSAGE_MAIN_ACTIVITY.getIntentObj(getContext().getApplicationContext());
        // setFlags replaces any flags the intent already had. CLEAR_TOP reuses an existing data
        // usage activity and clears those above it, and NEW_TASK lets it start outside the current
        // task.
        in.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(in);
    }

    @Override
    public boolean needUsagePermission() {
        return true;
    }

    @Override
    public void onClick(View v) {
        // The premium extras are assigned before super.onClick, which runs last and so sees them.
        mAttrExtras = getPremiumFeatureBundle("TRACK_DATA_USAGE");
        Analytics analytics = new Analytics();
        // Version 7 records a primary event and version 8 a secondary one; any other version
        // records nothing.
        if (UiConfig.uiVersion == 7) {
            analytics.trackEvent(getContext(), "Track data usage card");
        } else if (UiConfig.uiVersion == 8) {
            analytics.trackEventSecondary(getContext(), "Track data usage card");
        }
        super.onClick(v);
    }

    @Override
    public String getTrigger() {
        return "Track data usage card";
    }

    @Override
    public String getTargetIntent(Context context) {
        return "mcafee.intent.action.main.dm";
    }


    @Override
    public String getFeatureUri(Context context) {
        return "";
    }

    @Override
    public CharSequence getTileTitle(Context context) {
        return "";
    }

    @Override
    public FeatureCategory getFeatureCategory() {
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateLogo();
    }

    private void updateLogo() {
        // getView() must be non-null, which holds from onViewCreated onward; the license callback
        // reaches here as well.
        ImageView imageViewLogo = getView().findViewById(R.id.img_widget_logo);
        int tileIcon = getTileIcon(getContext());
        imageViewLogo.setImageResource(tileIcon);
    }

    @Override
    public void onLicenseChanged() {
        // updateLogo touches views, so the license callback posts it to the UI thread;
        // getActivity() must be non-null at that point.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateLogo();
            }
        });
    }

    private boolean isCardVisible(Context context) {
        return false;
    }

}
