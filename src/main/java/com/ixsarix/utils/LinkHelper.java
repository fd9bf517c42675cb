package com.ixsarix.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Turns the link text inside a message into a link that opens its URL in a browser.
 */
public class LinkHelper {
    private final Context mContext;

    public LinkHelper(Context context) {
        mContext = context;
    }

    /**
     * Marks the first linkText within text, whose spans builder holds, as a link to url; the view
     * shows builder once the caller sets it. Nothing is marked when text does not hold linkText.
     */
    public void addLink(TextView view, String linkText, String text, final String url, SpannableStringBuilder builder) {
        if (null == linkText || null == text || null == url) {
            return;
        }
        int start = text.indexOf(linkText);
        if (start < 0) {
            return;
        }
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        }, start, start + linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
