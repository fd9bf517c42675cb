/*
 * Colours the first occurrence of the link text inside the view's current text and makes it
 * clickable, with taps forwarded to the listener. If the text does not contain the link text, the
 * view is left unchanged.
 */
package com.renratro.android.verizon.vmsp.view;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Makes the link text inside a text view's text tappable, in the link colour.
 */
public final class LinkHelper
{
    private LinkHelper()
    {
    }

    public static void setLink(TextView view, String linkText, int color, final View.OnClickListener listener)
    {
        // toString drops any spans the view's text already had, so earlier styling is replaced.
        String text = view.getText().toString();
        int start = text.indexOf(linkText);
        if (start < 0)
        {
            return;
        }
        SpannableString spannable = new SpannableString(text);
        // For example, with "Read terms" and "terms", start is 5 and end is 10.
        int end = start + linkText.length();
        spannable.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                listener.onClick(widget);
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(spannable);
        // Without LinkMovementMethod the ClickableSpan receives no taps.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
