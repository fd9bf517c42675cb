package com.ixsarix.activities;

import android.app.Dialog;
import android.content.Context;

/**
 * The dialog a promotion page shows over its screen.
 */
public class PromoDialog extends Dialog {

    public PromoDialog(Context context) {
        super(context);
    }
}
