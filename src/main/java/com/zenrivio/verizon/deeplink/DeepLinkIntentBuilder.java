package com.zenrivio.verizon.deeplink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixsarix.utils.QuaveVexIntents;

/**
 * Turns a deep link into the intent that opens its screen: the app's start with the messaging
 * trigger and the screen the link names (its last path segment, or its host).
 */
public final class DeepLinkIntentBuilder {

    private DeepLinkIntentBuilder() {
    }

    public static Intent build(Context context, String deepLink) {
        Uri uri = Uri.parse(deepLink);
        String screen = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : uri.getHost();
        return QuaveVexIntents.SHOW_SPLASH.getIntentObj(context)
                .putExtra("TRIGGER", "MESSAGING")
                .putExtra("SCREEN", screen)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
