/*
 * Reads the privacy_url property from the AppConfiguration that ServiceFactory supplies and opens
 * it with a view intent, so the address lives in configuration rather than in this class.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.renratro.android.common.config.AppConfiguration;
import com.renratro.android.util.factory.ServiceFactory;

/**
 * The privacy link of the about screen: opens the privacy policy.
 */
class PrivacyLinkClickListener implements View.OnClickListener
{
    private final AboutActivity activity;

    PrivacyLinkClickListener(AboutActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        String url = ServiceFactory.getInstance().get(AppConfiguration.class).getProperty("privacy_url");
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
