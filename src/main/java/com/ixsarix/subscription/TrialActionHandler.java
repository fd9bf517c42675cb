package com.ixsarix.subscription;

import android.content.Context;

import com.zenrivio.license.LicenseManager;

/**
 * The promotion's trial action: the trial is the server's to grant, so the action asks the server
 * for the licence again.
 */
public final class TrialActionHandler {

    private final Context context;

    private TrialActionHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    public static TrialActionHandler getInstance(Context context) {
        return new TrialActionHandler(context);
    }

    public void execute() {
        new LicenseManager(context).refresh();
    }
}
