package com.renratro.android.verizon.vmsp.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.renratro.android.common.config.AppConfiguration;
import com.renratro.android.util.factory.ServiceFactory;

/**
 * Learn more on the Wi-Fi protection prompt and the unsecured Wi-Fi alert: opens the page about
 * Wi-Fi protection.
 */
class LearnMoreListener implements View.OnClickListener
{
    private final Activity dialog;

    LearnMoreListener(Activity dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
        String url = ServiceFactory.getInstance().get(AppConfiguration.class).getProperty("wifi_learn_more_url");
        dialog.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
