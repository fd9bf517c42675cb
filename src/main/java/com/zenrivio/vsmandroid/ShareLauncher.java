package com.zenrivio.vsmandroid;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.vsm.resources.R;

/**
 * Offers to share the app (the system's share chooser) once its share invitation is due.
 */
public final class ShareLauncher {
    private ShareLauncher() {
    }

    public static void launch(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_name));
        Intent chooser = Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            // nothing on the device can share
        }
    }
}
