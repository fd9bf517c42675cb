/*
 * Holds a notification's icon resource id, title and text, and builds its list row in code. The
 * row is laid out horizontally with the icon first, then a vertical column with the title above
 * the text. The last view built is kept in the view field until releaseView clears it.
 */
package com.zenrivio.notificationtray;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The icon, title and text that a notification shows in the notification center's list.
 */
public class NotificationContent {
    private final int iconId;
    private final CharSequence title;
    private final CharSequence text;
    private View view;

    public NotificationContent(int iconId, CharSequence title, CharSequence text) {
        this.iconId = iconId;
        this.title = title;
        this.text = text;
    }

    /** Builds the row's content view. */
    public View createView(LayoutInflater inflater) {
        // Only the inflater's context is used and no layout is inflated. The row keeps
        // LinearLayout's default horizontal orientation, which puts the icon to the left of the
        // texts.
        LinearLayout row = new LinearLayout(inflater.getContext());
        ImageView icon = new ImageView(inflater.getContext());
        icon.setImageResource(iconId);
        row.addView(icon);
        LinearLayout texts = new LinearLayout(inflater.getContext());
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(inflater.getContext());
        titleView.setText(title);
        texts.addView(titleView);
        TextView textView = new TextView(inflater.getContext());
        textView.setText(text);
        texts.addView(textView);
        row.addView(texts);
        view = row;
        return view;
    }

    /** Drops the view made by createView. */
    public void releaseView() {
        view = null;
    }
}
