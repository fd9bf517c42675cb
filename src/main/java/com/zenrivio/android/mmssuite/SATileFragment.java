/*
 * Home screen tile for web security. It supplies the tile's title, icons, target action and
 * category, and while started it refreshes the tile whenever the shared "protection" or
 * "accesibility_enabled" setting changes.
 */
package com.zenrivio.android.mmssuite;

import android.content.Context;
import android.view.View;

import com.zenrivio.analytics.Analytics;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.fragment.toolkit.FeatureCategory;
import com.zenrivio.fragment.toolkit.TileFeatureFragment;
import com.zenrivio.sa.resources.R;

public class SATileFragment extends TileFeatureFragment implements ConfigFile.Listener {
    private SAComponentHolder storageAgent = null;

    @Override
    public String getFeatureUri(Context context) {
        return context.getString(R.string.feature_sa);
    }

    @Override
    public CharSequence getTileTitle(Context context) {
        return context.getString(R.string.mms_sa_main_title);
    }

    @Override
    public int getTileIcon(Context context) {
        // Premium features shown to unpaid users get the pro icon variant.
        if (isFeaturePremium() && !isPaidUser(context)) {
            return R.drawable.ic_websecurity_pro;
        } else {
            return R.drawable.ic_websecurity;
        }
    }

    @Override
    public FeatureCategory getFeatureCategory() {
        return FeatureCategory.FEATURE_CATEGORY_SECURITY;
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        storageAgent = SAStorageAgent.getSettingsStorage(context);

    }

    @Override
    public void onStart() {
        super.onStart();
        storageAgent.addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        storageAgent.removeListener(this);
    }

    @Override
    public void onStorageChanged(ConfigFile configFile, String key) {
        // Other keys in the shared holder are ignored, and refreshTile runs through TaskRunner
        // rather than inside the storage callback.
        if ("protection".equals(key) || "accesibility_enabled".equals(key)) {
            TaskRunner.post(new Runnable() {
                @Override
                public void run() {
                    refreshTile();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Extras are set before super.onClick so they are in place when the base click handling
        // runs.
        mAttrExtras = getFeatureCommonBundle("SAFE_WEB", "mcafee.vzw.intent.action.main.sa");
        super.onClick(v);
        new Analytics().trackScreen(getActivity(), "Safe Web");
    }

    @Override
    public int getTileTipIcon(Context context) {
        // 0 means no tip icon. Paid users and non-premium features get none, so only an unpaid
        // user on a premium feature sees the pro badge.
        return isPaidUser(context) ? 0 : (isFeaturePremium() ? R.drawable.ic_pro : 0);
    }
    
    @Override
    public String getTargetIntent(Context context) {
        return "mcafee.vzw.intent.action.main.sa";
    }
    
    @Override
    public boolean showEmptyView() {
    	return false;
    }
}
