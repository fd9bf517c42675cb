/*
 * Opens the address stored as storage_url in AppConfiguration, fetched through ServiceFactory when
 * tapped, with a view intent; LearnMoreListener and TermsLinkListener do the same with their own
 * keys.
 */
package com.renratro.android.verizon.vmsp.activity.provision;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.renratro.android.common.config.AppConfiguration;
import com.renratro.android.util.factory.ServiceFactory;

/**
 * The storage link of the tutorial: opens the page about the cloud storage.
 */
class StorageLinkListener implements View.OnClickListener
{
    private final TMPWelcomeScreenActivity activity;

    StorageLinkListener(TMPWelcomeScreenActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        String url = ServiceFactory.getInstance().get(AppConfiguration.class).getProperty("storage_url");
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
