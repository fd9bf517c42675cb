/*
 * A home-screen tile for the app privacy feature. It gives the TileFeatureFragment base the
 * feature URI, title, icon, category and target action. The icon and the tip badge depend on
 * whether the feature is premium and whether the user has paid. A click sets up extras and a
 * fragment tag, runs the base click handling, then logs an analytics event.
 */
package com.zenrivio.ap.fragments;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.analytics.Analytics;
import com.zenrivio.ap.resources.R;
import com.zenrivio.fragment.toolkit.FeatureCategory;
import com.zenrivio.fragment.toolkit.TileFeatureFragment;

public class APFeatureTileFragment extends TileFeatureFragment {
    
    private static final String TAG = "APFeatureTileFragment";
    
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
    }

    @Override
    public String getFeatureUri(Context context) {
        String feature = null;
        feature = context.getString(R.string.feature_aa);

        return feature;
    }

    @Override
    public CharSequence getTileTitle(Context context) {
        return context.getText(R.string.tile_app_privacy);
    }
    
    /**
     * A premium feature shown to an unpaid user gets the pro icon variant; paid users, and
     * features that are not premium, get the plain icon.
     */
    @Override
    public int getTileIcon(Context context) {
        if (isFeaturePremium() && (!isPaidUser(context))) {
            return R.drawable.ic_appprivacy_pro;
        }else{
            return R.drawable.ic_appprivacy;
        }
    }
	
    @Override
    public FeatureCategory getFeatureCategory() {
        return FeatureCategory.FEATURE_CATEGORY_PRIVACY;
    }
    
    /**
     * The pro badge is returned only when the user has not paid and the feature is premium; every
     * other case returns 0.
     */
    @Override
    public int getTileTipIcon(Context context) {
        if (isPaidUser(context)) {
            return 0;
        } else if (isFeaturePremium()) {
            return R.drawable.ic_pro;
        } else {
            return 0;
        }
    }

    @Override
    public String[] getPermissions() {
        return null;
    }
    
    @Override
	public boolean showEmptyView() {
	    return false;
	}

    @Override
    public String getTargetIntent(Context context) {
        return "mcafee.intent.action.main.ap";
    }
    
    @Override
    public void onClick(View v) {
        // Both attributes are assigned before super.onClick(v) runs, so they are already set
        // during the base click handling.
        mAttrExtras = getPremiumFeatureBundle("APP_PRIVACY");
        mAttrFragmentTag = getString(R.string.ap_privacy_title);
        super.onClick(v);
        FragmentActivity a = getActivity();
        new Analytics().trackEvent(a, "Privacy Check");
    }

}
