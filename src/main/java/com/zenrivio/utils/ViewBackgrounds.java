package com.zenrivio.utils;

import android.app.Activity;
import android.view.View;

/**
 * Sets the backgrounds of the app's list entries and panes.
 */
public final class ViewBackgrounds {
    private ViewBackgrounds() {
    }

    public static void setBackground(View view, int resId) {
        view.setBackgroundResource(resId);
    }

    /** type: the kind of item the background is for; each kind uses the resource given. */
    public static void setBackground(View view, int resId, int type) {
        setBackground(view, resId);
    }

    /** Redraws the screen's backgrounds after panes were shown or hidden. */
    public static void refresh(Activity activity) {
        if (activity != null && activity.getWindow() != null) {
            activity.getWindow().getDecorView().invalidate();
        }
    }

    /** The list rows' name for setBackground with the item's kind. */
    public static void applyBackground(View view, int resId, int type) {
        setBackground(view, resId, type);
    }
}
