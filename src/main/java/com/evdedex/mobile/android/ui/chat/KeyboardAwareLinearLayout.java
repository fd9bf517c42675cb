/*
 * Registers a global layout listener on the first measure; it reads the window's visible display
 * frame and passes its height to the public listener whenever that height differs from the last
 * one reported. On detach the registration is removed and the field cleared, so the next measure
 * after reattaching registers a fresh one.
 */
package com.evdedex.mobile.android.ui.chat;

import android.content.Context;
import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

// Notifies a listener whenever the visible window height changes, e.g. when the soft keyboard shows or hides
public class KeyboardAwareLinearLayout extends LinearLayout {

    public interface OnKeyboardChangedHeightListener {
        public void onKeyboardChangedHeight(int height);

    }

    ;

    int lastHeight = 0;


    public OnKeyboardChangedHeightListener listener;

    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    public KeyboardAwareLinearLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (globalLayoutListener == null) {
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                getWindowVisibleDisplayFrame(r);

                // lastHeight only advances while a listener is set, so a change seen with no
                // listener is still reported on the first layout after one is assigned.
                if (r.height() != lastHeight && listener != null) {
                    lastHeight = r.height();
                    listener.onKeyboardChangedHeight(r.height());
                }
            }
        };
        getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (globalLayoutListener != null) {
            getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
            globalLayoutListener = null;
        }
        super.onDetachedFromWindow();
    }
}
