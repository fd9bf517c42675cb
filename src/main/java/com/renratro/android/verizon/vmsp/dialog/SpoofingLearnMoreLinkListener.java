/*
 * Opens the Wi-Fi learn-more page from the spoofed Wi-Fi alert. It uses the same configuration key
 * as LearnMoreListener.
 */
package com.renratro.android.verizon.vmsp.dialog;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.renratro.android.common.config.AppConfiguration;
import com.renratro.android.util.factory.ServiceFactory;

/**
 * Learn more on the spoofed Wi-Fi alert: opens the page about spoofed networks.
 */
class SpoofingLearnMoreLinkListener implements View.OnClickListener
{
    private final SpoofingWifiProtectionAlertDialog dialog;

    SpoofingLearnMoreLinkListener(SpoofingWifiProtectionAlertDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
        // The address is read from AppConfiguration on every click, so a changed configuration
        // value takes effect on the next tap.
        String url = ServiceFactory.getInstance().get(AppConfiguration.class).getProperty("wifi_learn_more_url");
        // No new-task flag is added because the intent is started from an Activity. The alert
        // stays open behind the page.
        dialog.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
