package com.zenrivio.api;

import android.content.Context;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.android.framework.Framework;

/**
 * The McAfee SDK framework. App needs to call {@link #initialize(Context, InitializationCallback)} before calling
 * any other methods of the SDK.
 */
public final class McAfee {

    /**
     * This is a callback that is invoked when McAfeeSDK Framework is initialized.
     */
    public interface InitializationCallback {
        /**
         * Called when the framework has become usable.
         * @param context
         *      The Android application context
         */
        void onInitialized (Context context);
    }

    /**
     * Initialize the framework.
     * @param context
     *      The Android application context
     * @param callback
     *      The completion callback
     */
    public static void initialize (Context context, InitializationCallback callback) {
        // The callback is wrapped in an InitializationAdapter together with the context, rather
        // than handed to the framework directly.
        Framework.getInstance(context).addInitListener(new InitializationAdapter(context, callback));
        Framework.getInstance(context).initialize();
    }

    /**
     * @param context
     * 		Application context
     * @return
     * 		true if the framework has been initialized.
     */
    public static boolean isInitialized (Context context) {
        // Only reports the current state. It does not start initialization, so initialize still
        // has to be called first.
        return Framework.getInstance(context).isInitialized();
    }

    /**
     * Waits if necessary until the framework has been initialized
     * @param context
     *      Application context
     */
    public static void waitUntilInitialized (Context context) {
        // Per its contract this may block the calling thread until initialization completes.
        Framework.getInstance(context).waitUntilInitialized();
    }

    /** Tells an initialization callback when the framework has initialized. */
    private static final class InitializationAdapter implements AppFramework.FrameworkInitListener {
        private final Context context;
        private final InitializationCallback callback;

        InitializationAdapter(Context context, InitializationCallback callback) {
            this.context = context.getApplicationContext();
            this.callback = callback;
        }

        @Override
        public void onInitialized() {
            if (callback != null) {
                callback.onInitialized(context);
            }
        }
    }
}
