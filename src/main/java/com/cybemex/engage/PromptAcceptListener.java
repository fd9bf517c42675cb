/*
 * Handles the Update button of the update prompt: it records the accept click, opens the link's
 * store URL, stores the link as the pending SmartLink and finishes the current activity. A later
 * requestSmartLink call reads that pending link and passes it to its callback.
 */
package com.cybemex.engage;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Locale;

final class PromptAcceptListener implements DialogInterface.OnClickListener {
    final SmartLinkImpl impl;
    final SmartLink link;
    final SmartLinkCallback callback;
    final Uri uri;

    PromptAcceptListener(SmartLinkImpl impl, SmartLink link, SmartLinkCallback callback, Uri uri) {
        this.impl = impl;
        this.link = link;
        this.callback = callback;
        this.uri = uri;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        impl.processClick(link, Constants.Engage.UpdatePromptType.PROMPT_TO_UPDATE_ACCEPT, Constants.Engage.DeeplinkType.NONE);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link.getStoreUrl()));
            impl.context.startActivity(intent);
            // Saved only after startActivity returns, so a failed store launch leaves no pending
            // link behind.
            EnginePreferences.getInstance(impl.context).setPendingSmartLink(link.toJson().toString());
            ((Activity) impl.context).finish();
        } catch (Exception e) {
            // Any failure in the block, including a context that is not an Activity, reports
            // INCOMPATIBLE_VERSION with the original URI to the callback.
            Log.e("ENGAGE-SmartLinkImpl", String.format(Locale.US, "Error redirecting user to Google Play. TransactionId=%s, URL=%s", link.getTransactionId(), link.getStoreUrl()), e);
            SmartLinkError smartLinkError = new SmartLinkError(SmartLinkError.Status.INCOMPATIBLE_VERSION, "Incompatible version", uri);
            callback.onSmartLinkRetrieved(link, smartLinkError);
        }
    }
}
