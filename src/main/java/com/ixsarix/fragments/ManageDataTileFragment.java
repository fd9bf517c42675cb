/*
 * Shows a home-screen tile that opens the backup feature, taking its feature URI, title and icon
 * from resources and returning a fixed target intent action. A click builds a feature bundle, adds
 * a trigger id, stores it in mAttrExtras, hands off to the base click handling and then logs an
 * analytics event. The tip icon is a pro badge only for unpaid users on a premium feature.
 */
package com.ixsarix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zenrivio.analytics.Analytics;
import com.zenrivio.fragment.toolkit.FeatureCategory;
import com.zenrivio.fragment.toolkit.TileFeatureFragment;
import com.zenrivio.ixsarix.resources.R;

public class ManageDataTileFragment extends TileFeatureFragment
{
    
    @Override
    public String getFeatureUri(Context context)
    {
        return context.getString(R.string.feature_md_mainpage);
    }
    
    @Override
    public CharSequence getTileTitle(Context context)
    {
        return context.getText(R.string.tile_backup_restore_wipe_title);
    }
    
    @Override
    public int getTileIcon(Context context)
    {
        return R.drawable.ws_backup;
    }
    
    @Override
    public void onClick(View v)
    {
        // The bundle goes into mAttrExtras before super.onClick runs, and it uses the same action
        // string that getTargetIntent returns.
        Bundle extra = getFeatureCommonBundle("BACKUP", "mcafee.intent.action.main.bk");
        extra.putInt("trigger_id", 2);
        mAttrExtras = extra;
        
        super.onClick(v);
        new Analytics().trackEvent(getActivity(), "Back Up");
    }

    @Override
    public FeatureCategory getFeatureCategory() {
    	return FeatureCategory.FEATURE_CATEGORY_ANTITHEFT;
    }


    @Override
    protected void onInitializeAttributes(Context pContext)
    {
        super.onInitializeAttributes(pContext);
    }

    @Override
    public int getTileTipIcon(Context context)
    {
        // A paid user never gets a badge, whatever the premium flag says; an unpaid user on a
        // non-premium feature also gets 0.
        if (isPaidUser(context)) return 0;
        if (isFeaturePremium()) return R.drawable.ic_pro;
        else return 0;
    }
    
    @Override
    public String getTargetIntent(Context pContext)
    {
        return "mcafee.intent.action.main.bk";
    }
    
    @Override
    public boolean showEmptyView()
    {
        return false;
    }
}
