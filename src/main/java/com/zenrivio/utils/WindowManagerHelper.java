package com.zenrivio.utils;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

/**
 * Adds and removes the app's own windows. Unless the given window types are kept, system-window
 * types become the overlay type that Android O and later allow.
 */
public class WindowManagerHelper {
    private final WindowManager windowManager;
    private final boolean keepTypes;

    public WindowManagerHelper(Context context, boolean keepTypes) {
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.keepTypes = keepTypes;
    }

    public void addView(View view, WindowManager.LayoutParams params) {
        if (!keepTypes && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        windowManager.addView(view, params);
    }

    public void removeView(View view) {
        if (view.getParent() != null || view.isAttachedToWindow()) {
            windowManager.removeView(view);
        }
    }

    public void removeViewImmediate(View view) {
        if (view.getParent() != null || view.isAttachedToWindow()) {
            windowManager.removeViewImmediate(view);
        }
    }
}
