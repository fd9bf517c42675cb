// Stand-in for the site reputation engine's client: hands the alert setting to the engine stand-in.
package com.zenrivio.android.siteadvisor.service;

import android.content.Context;

public final class SiteAdvisorServiceClient {
    private final Context mContext;

    private SiteAdvisorServiceClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public static SiteAdvisorServiceClient getInstance(Context context) {
        return new SiteAdvisorServiceClient(context);
    }

    public void setAlertsEnabled(boolean enabled) {
        SiteAdvisor.getInstance(mContext).setAlertsEnabled(enabled);
    }
}
