/*
 * Backs the anti-theft tile in the feature toolkit, supplying its title, icon, feature URI,
 * category and target action. On resume, when the stored registration state equals 2 and
 * PermissionUtils reports the SMS, phone-state and contacts permissions as held, it clears the
 * activation manager's permission-pending flag and sends a SIM-state-changed intent to
 * ConnectivityChangeService. A click stores a fresh feature bundle in mAttrExtras before handing
 * the click to the superclass, then records an analytics event. Paid users get no tip icon, and
 * unpaid users see the pro badge only for a premium feature.
 */
package com.ixsarix.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zenrivio.activation.ActivationManager;
import com.zenrivio.analytics.Analytics;
import com.zenrivio.fragment.toolkit.FeatureCategory;
import com.zenrivio.fragment.toolkit.TileFeatureFragment;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.core.services.ConnectivityChangeService;
import com.ixsarix.utils.QuaveVexIntents;

public class DeviceProtectionTileFragment extends TileFeatureFragment {
    
    public DeviceProtectionTileFragment() {
        
    }

    @Override
    public String getFeatureUri(Context ctx) {
        return ctx.getString(R.string.feature_dp_mainpage);
    }

    @Override
    public CharSequence getTileTitle(Context ctx) {
        return ctx.getText(R.string.ws_missing_device_title);
    }

    @Override
    public int getTileIcon(Context ctx) {
        return R.drawable.bg_screen_grain;
    }

    @Override
    public FeatureCategory getFeatureCategory() {
        return FeatureCategory.FEATURE_CATEGORY_ANTITHEFT;
    }
    
    @Override
    protected void onInitializeAttributes(Context ctx) {
        super.onInitializeAttributes(ctx);
    }
    
    /**
     * Checks the SMS-sending, phone-state and contacts permissions in one call; onResume uses the
     * answer to decide whether the pending-permission step can be cleared.
     */
    private boolean hasRequiredPermissions(Context ctx) {
        String[] permissions = new String[]{android.Manifest.permission.SEND_SMS, android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_CONTACTS};
        return PermissionUtils.hasPermissions(ctx, permissions);
    }

    @Override
    public void onResume() {
        super.onResume();
        int deviceRegistrationState = SettingsStore.getInstance(getContext()).getDeviceRegistrationState();
        // Only registration state 2 leads to the follow-up below; any other value leaves onResume
        // with nothing more to do.
        if(deviceRegistrationState == 2) {
            if(hasRequiredPermissions(getContext())) {
                ActivationManager.getInstance(getContext()).setPermissionPending(false);
                // The intent built by QuaveVexIntents is pointed at ConnectivityChangeService with
                // setClass, so startService sends it to that service.
                Intent intent = QuaveVexIntents.ACTION_SIM_STATE_CHANGED.getIntentObj(getContext());
                intent.setClass(getContext(), ConnectivityChangeService.class);
                getContext().startService(intent);
            }
        }
    }

    @Override
    public void onClick(final View v) {
        
        Bundle b = getFeatureCommonBundle("ANTI_THEFT", "mcafee.intent.action.main.fd");
        b.putInt("trigger_id", 1);
        // Assigned before super.onClick so that the superclass click handling can read this new
        // bundle, which carries trigger_id 1.
        mAttrExtras = b;
        
        super.onClick(v);
        Analytics analytics = new Analytics();
        analytics.trackFeatureClick(getActivity(), "Anti Theft");
        
    }
    
    @Override
    public int getTileTipIcon(final Context ctx) {
        // A return of 0 means no tip icon, so the pro badge appears only for a user who is not
        // paid and a feature that is premium.
        if (this.isPaidUser(ctx)) {
            return 0;
        }
        if (this.isFeaturePremium()) {
            return R.drawable.ic_pro;
        }
        return 0;
    }

    @Override
    public String getTargetIntent(Context ctx) {
        // Same action string as the one passed to getFeatureCommonBundle in onClick.
        return "mcafee.intent.action.main.fd";
    }

    @Override
    public boolean showEmptyView() {
        return false;
    }

}
