package com.zenrivio.verizon.rating;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenrivio.verizon.settings.VerizonSettings;

/**
 * Asks the user to rate the app in its store listing.
 */
public class AppRatingPrompt {
    private final Context context;

    public AppRatingPrompt(Context context) {
        this.context = context;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setMessage(com.zenrivio.verizon.vpn.R.string.app_rating_prompt)
                .setPositiveButton(com.zenrivio.verizon.vpn.R.string.app_rating_rate, (d, w) -> context.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()))))
                .setNegativeButton(com.zenrivio.verizon.vpn.R.string.close, null)
                .show();
    }

    /** Asks for a review; with no in-app review service here, through the same prompt. */
    public void requestReview() {
        show();
    }

    /** Shows the prompt when the rating is due. */
    public void showIfNeeded() {
        if (VerizonSettings.getInstance(context).isAppRateDialogToShow()) {
            show();
        }
    }
}
