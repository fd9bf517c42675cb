package com.renratro.android.verizon.vmsp.view;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Turns a text view's text, or a part of it, into a tappable link.
 */
public final class TextLinkHelper
{
    private TextLinkHelper()
    {
    }

    /** Appends the link text to the view's text, in the colour, tapping it calls the listener. */
    public static void addLink(TextView view, String linkText, int color, final View.OnClickListener listener)
    {
        String text = view.getText() + " " + linkText;
        SpannableString spannable = new SpannableString(text);
        int start = text.length() - linkText.length();
        spannable.setSpan(new ForegroundColorSpan(color), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(clickable(listener), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(spannable);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** Shows the link text, which opens the URL (through the listener) when tapped. */
    public static void applyLink(TextView view, String linkText, String url, final View.OnClickListener listener)
    {
        SpannableString spannable = new SpannableString(linkText);
        spannable.setSpan(clickable(listener), 0, linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(spannable);
        view.setTag(url);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setOnClickListener(listener);
    }

    private static ClickableSpan clickable(final View.OnClickListener listener)
    {
        return new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                listener.onClick(widget);
            }
        };
    }
}
