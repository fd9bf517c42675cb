/*
 * Handles the Dismiss button of the update prompt. It records the dismiss click, then passes the
 * link to the callback together with an INCOMPATIBLE_VERSION error, so the caller gets the link
 * but learns that the installed app is below the link's minimum version.
 */
package com.cybemex.engage;

import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;

import java.util.Locale;

final class PromptDismissListener implements DialogInterface.OnClickListener {
    final SmartLinkImpl impl;
    final SmartLink link;
    final SmartLinkCallback callback;
    final Uri uri;

    PromptDismissListener(SmartLinkImpl impl, SmartLink link, SmartLinkCallback callback, Uri uri) {
        this.impl = impl;
        this.link = link;
        this.callback = callback;
        this.uri = uri;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The click is only queued here; the tracking request is sent later.
        impl.processClick(link, Constants.Engage.UpdatePromptType.PROMPT_TO_UPDATE_DISMISS, Constants.Engage.DeeplinkType.NONE);
        SmartLinkError smartLinkError = new SmartLinkError(SmartLinkError.Status.INCOMPATIBLE_VERSION, "Incompatible version", uri);
        callback.onSmartLinkRetrieved(link, smartLinkError);
        String.format(Locale.US, "Incompatible version - Client Version: %s, SmartLink Minimum Client Version: %s",
                EngageUtil.getAppVersion(impl.context), link.getMinimumClientVersion());
        Log.i("ENGAGE-SmartLinkImpl", "Incompatible version");
    }
}
