/*
 * Wraps a toast behind the ToastWrapper interface: the static factories build a system Toast from
 * text or a string resource and wrap it in SystemToast, and MessageToast's show and cancel pass
 * straight through to that wrapper.
 */
package com.zenrivio.app;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * The app's toast messages.
 */
public class MessageToast {

    /** What a toast is shown through. */
    public interface ToastWrapper {
        void setGravity(int gravity, int xOffset, int yOffset);

        void setDuration(int duration);

        void setView(View view);

        void show();

        void cancel();
    }

    /** The system's toast. */
    public static class SystemToast implements ToastWrapper {
        private final Toast mToast;

        public SystemToast(Toast toast) {
            mToast = toast;
        }

        @Override public void setGravity(int gravity, int xOffset, int yOffset) { mToast.setGravity(gravity, xOffset, yOffset); }
        @Override public void setDuration(int duration) { mToast.setDuration(duration); }
        @Override public void setView(View view) { mToast.setView(view); }
        @Override public void show() { mToast.show(); }
        @Override public void cancel() { mToast.cancel(); }
    }

    /**
     * Set once at construction; with the constructor private, only the factories make instances.
     */
    private final ToastWrapper mToast;

    private MessageToast(ToastWrapper toast) {
        mToast = toast;
    }

    /** duration: Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1). */
    public static MessageToast makeText(Context context, CharSequence text, int duration) {
        // The application context keeps the toast from holding the calling activity; duration goes
        // to Toast unchecked.
        return new MessageToast(new SystemToast(Toast.makeText(context.getApplicationContext(), text, duration)));
    }

    public static MessageToast makeText(Context context, int resId, int duration) {
        // The resource is resolved to styled text with the given context before the toast is made.
        return makeText(context, context.getText(resId), duration);
    }

    public static MessageToast make(Context context, int resId, int duration) {
        return makeText(context, resId, duration);
    }

    public void show() {
        mToast.show();
    }

    public void cancel() {
        mToast.cancel();
    }
}
