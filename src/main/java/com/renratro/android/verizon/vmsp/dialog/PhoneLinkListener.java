/*
 * Opens the support page from the upgrade failure screen when its support link is tapped.
 */
package com.renratro.android.verizon.vmsp.dialog;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.renratro.android.verizon.vmsp.common.AppStateUtil;

/**
 * The support link of the upgrade failure: opens the support page.
 */
class PhoneLinkListener implements View.OnClickListener
{
    private final UpgradeFailureDialog dialog;

    PhoneLinkListener(UpgradeFailureDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
        // AppStateUtil builds the page address using the screen as its context. The screen starts
        // the viewer itself and stays open.
        dialog.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppStateUtil.getSetupErrorUrl(dialog))));
    }
}
