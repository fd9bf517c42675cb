/*
 * Builds its overlay in code: a translucent black FrameLayout, one white label for each known
 * position placed by left and top margins, and a done label at the bottom end. The positions
 * travel in the arguments as a Serializable, so they survive recreation. A tap anywhere dismisses
 * the dialog, and onDismiss then calls the subclass's onShown while a context is attached.
 */
package com.zenrivio.fragments.coachmarks;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.quavevex.suite.R;

import java.io.Serializable;

/**
 * A full-screen overlay that labels the dashboard views at the given window positions. A tap
 * closes it, and closing marks its set of coach marks as shown.
 */
abstract class CoachMarkDialog extends DialogFragment {
    static final String KEY_DATA = "coach_mark_data";

    /**
     * Generic so that a factory gets its own subclass type back. The arguments must be set before
     * the fragment is added.
     */
    static <T extends CoachMarkDialog> T withData(T dialog, Serializable data) {
        Bundle args = new Bundle();
        args.putSerializable(KEY_DATA, data);
        dialog.setArguments(args);
        return dialog;
    }

    Serializable getData() {
        // Null when no arguments were set, in which case addMarks adds nothing and only the done
        // label shows.
        return getArguments() == null ? null : getArguments().getSerializable(KEY_DATA);
    }

    /** Adds this set's marks with {@link #addMark}: by default, the dashboard's marks of {@link CoachMarkDialogData}. */
    void addMarks(FrameLayout overlay) {
        // A subclass that keeps data of another type must override this method, or this cast
        // fails.
        CoachMarkDialogData data = (CoachMarkDialogData) getData();
        if (data == null) {
            return;
        }
        addMark(overlay, data.securityLocation, R.string.coach_mark_security);
        addMark(overlay, data.safeWifiLocation, R.string.coach_mark_safe_wifi);
        addMark(overlay, data.idtpLocation, R.string.coach_mark_idtp);
        addMark(overlay, data.activityLocation, R.string.coach_mark_activity);
        addMark(overlay, data.navLocation, R.string.coach_mark_nav);
        addMark(overlay, data.breachLocation, R.string.coach_mark_breach);
        addMark(overlay, data.threatsLocation, R.string.coach_mark_threats);
        addMark(overlay, data.visitedLocation, R.string.coach_mark_visited);
        addMark(overlay, data.advisorLocation, R.string.coach_mark_advisor);
    }

    /** Records that this set has been shown. */
    abstract void onShown();

    void addMark(FrameLayout overlay, int[] location, int textId) {
        if (location == null) {
            return;
        }
        TextView mark = new TextView(overlay.getContext());
        mark.setText(textId);
        mark.setTextColor(Color.WHITE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The position becomes margins from the overlay's top-left corner. For example, {40, 300}
        // puts the label 40 px right and 300 px down. This matches window positions when the
        // overlay starts at the window's origin.
        params.leftMargin = location[0];
        params.topMargin = location[1];
        overlay.addView(mark, params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout overlay = new FrameLayout(inflater.getContext());
        // ARGB colour: mostly opaque black, so the dashboard stays faintly visible behind the
        // labels.
        overlay.setBackgroundColor(0xCC000000);
        addMarks(overlay);
        TextView done = new TextView(inflater.getContext());
        done.setText(R.string.coach_mark_done);
        done.setTextColor(Color.WHITE);
        overlay.addView(done, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM | android.view.Gravity.END));
        overlay.setOnClickListener(v -> dismiss());
        return overlay;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Skips onShown when the fragment no longer has a context, since the settings store is
        // reached through it.
        if (getContext() != null) {
            onShown();
        }
    }
}
