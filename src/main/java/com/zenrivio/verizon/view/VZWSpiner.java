/*
 * A Spinner that reports opening from performClick() and closing from the next window focus gain.
 * mOpened pairs each close with the click that came before it.
 */
package com.zenrivio.verizon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A spinner that tells its listener when its drop-down opens and when it closes again (the
 * window regains focus).
 */
public class VZWSpiner extends Spinner {
    public interface SpinnerEventsListener {
        void onSpinnerOpened(Spinner spinner);

        void onSpinnerClosed(Spinner spinner);
    }

    private SpinnerEventsListener mListener;
    /**
     * True from a click until the next focus gain. Without it, every focus gain would be reported
     * as a close.
     */
    private boolean mOpened;

    public VZWSpiner(Context context) {
        super(context);
    }

    public VZWSpiner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSpinnerEventsListener(SpinnerEventsListener listener) {
        mListener = listener;
    }

    @Override
    public boolean performClick() {
        mOpened = true;
        if (mListener != null) {
            // The listener hears of the opening before the superclass shows the drop-down.
            mListener.onSpinnerOpened(this);
        }
        return super.performClick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Regaining focus after a click counts as the drop-down closing. Focus changes with no
        // click before them are ignored.
        if (mOpened && hasWindowFocus) {
            mOpened = false;
            if (mListener != null) {
                mListener.onSpinnerClosed(this);
            }
        }
    }
}
