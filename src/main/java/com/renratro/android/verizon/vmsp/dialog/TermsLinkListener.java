/*
 * Opens the terms page from the terms dialog. Accepting the terms is left to the OK listener.
 */
package com.renratro.android.verizon.vmsp.dialog;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.renratro.android.common.config.AppConfiguration;
import com.renratro.android.util.factory.ServiceFactory;

/**
 * The terms link of the terms dialog: opens the terms page.
 */
class TermsLinkListener implements View.OnClickListener
{
    private final TMPTermsConditionDialog dialog;

    TermsLinkListener(TMPTermsConditionDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
        // The terms_url property is looked up on every click instead of being stored, so the
        // latest configured address is always used.
        String url = ServiceFactory.getInstance().get(AppConfiguration.class).getProperty("terms_url");
        // The dialog stays open, so the user comes back to it after reading.
        dialog.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
