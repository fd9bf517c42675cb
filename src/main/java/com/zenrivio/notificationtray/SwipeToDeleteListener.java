/*
 * Follows one touch gesture on a view. Once sideways movement passes the touch slop and the
 * callback allows it, the view moves with the finger, and on release it snaps back while the
 * callback hears a dismissal or a cancel. ACTION_DOWN returns false so that taps still reach the
 * view until a swipe starts.
 */
package com.zenrivio.notificationtray;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets a row be swiped sideways: past a third of its width it is dismissed, else it slides back.
 */
public class SwipeToDeleteListener implements View.OnTouchListener {
    /**
     * The calls come in this order: canDismiss before a swipe begins, onSwipeStarted once per
     * swipe, then onDismiss or onSwipeCancelled when the swipe ends.
     */
    public interface PurchaseCallback2 {
        boolean canDismiss(Object token);

        void onSwipeStarted();

        void onSwipeCancelled();

        void onDismiss(View view, Object token);
    }

    private final View view;
    private final Object token;
    private final PurchaseCallback2 callback;
    private final int slop;
    private float downX;
    private boolean swiping;

    public SwipeToDeleteListener(View view, Object token, PurchaseCallback2 callback) {
        this.view = view;
        this.token = token;
        this.callback = callback;
        this.slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                swiping = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                float deltaX = event.getRawX() - downX;
                if (!swiping && Math.abs(deltaX) > slop && callback.canDismiss(token)) {
                    swiping = true;
                    callback.onSwipeStarted();
                }
                if (swiping) {
                    view.setTranslationX(deltaX);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!swiping) {
                    return false;
                }
                swiping = false;
                // For a 300 px wide row, lifting the finger 120 px from where it went down
                // dismisses the row (120 > 100). Lifting at 90 px, or any ACTION_CANCEL, cancels
                // it.
                boolean dismiss = event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(event.getRawX() - downX) > view.getWidth() / 3f;
                // The reset comes before either callback, so onDismiss gets the view back at its
                // resting position.
                view.setTranslationX(0);
                if (dismiss) {
                    callback.onDismiss(view, token);
                } else {
                    callback.onSwipeCancelled();
                }
                return true;
            default:
                return false;
        }
    }
}
