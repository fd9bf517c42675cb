package com.renratro.android.verizon.vmsp.dialog;

import android.view.View;

/**
 * OK on the terms dialog: the terms are accepted and the dialog closes.
 */
class TermsOkClickListener implements View.OnClickListener
{
    private final TMPTermsConditionDialog dialog;

    TermsOkClickListener(TMPTermsConditionDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
        dialog.prefs.setTermsState(2);
        dialog.finish();
    }
}
