/*
 * Wraps the system WindowManager so that views can be shown without an activity window. The first
 * added view triggers creation of a zero-size helper window on a dedicated HandlerThread, and that
 * window's token is then set on each added view's layout parameters. Added views are tracked in
 * mViewHolders under mLock and duplicates are ignored; removing the last tracked view removes the
 * helper window and clears the token. View types are forced to application overlay from API 26 (O)
 * and to application sub-panel before it. getInstance creates the single shared instance.
 */
package com.zenrivio.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.zenrivio.debug.Tracer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ToastWindowManager implements WindowManager {
    private static ToastWindowManager sInstance;

    /**
     * The real window manager from the context passed to the first getInstance call; every
     * operation is forwarded to it.
     */
    private final WindowManager mWindowManager;
    /**
     * Token of the helper window. It is volatile because addView and updateViewLayout read it
     * outside mLock, and it is null before the first add, after a failed attach and after the last
     * removal.
     */
    private volatile IBinder mToken;
    /**
     * Views currently added through this class; its size going from 0 to 1 requests the token, and
     * going back to 0 releases it.
     */
    private List<View> mViewHolders = new ArrayList<View>();
    /**
     * Handler on the ToastTokenManager thread, created once and reused; the helper window is added
     * and removed on that thread.
     */
    private Handler mHandler;
    /**
     * The helper window whose token is shared; destroyToken removes it.
     */
    private View mView;
    /**
     * Guards mViewHolders and is held while getToken waits for the helper window.
     */
    final Object mLock = new Object();

    private Context mContext;

    private ToastWindowManager(Context context) {
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The application context keeps the singleton from holding an activity; it is used to
        // build the helper view.
        mContext = context.getApplicationContext();
    }

    private int addViewHolder(View view) {
        mViewHolders.add(view);
        // Returns the new size so addView can recognise the first view, where the size is 1.
        return mViewHolders.size();
    }

    private void getToken() {
        if (Tracer.isLoggable("ToastWindowManager", Log.DEBUG)) {
            Tracer.d("ToastWindowManager", "getToken ");
        }

        // The thread is started once and never quit, so later token requests reuse its looper.
        if (null == mHandler) {
            HandlerThread thread = new HandlerThread("ToastTokenManager");
            thread.start();
            mHandler = new Handler(thread.getLooper());
        }

        final View tmpView = new View(mContext);
        final AtomicBoolean attached = new AtomicBoolean(false);
        mHandler.post(new Runnable() {
            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
            public void run() {
                // A zero-size, non-focusable, touch-through window at the top-left corner whose
                // only job is to supply a token: toast type before O, application overlay from O.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    lp.type = WindowManager.LayoutParams.TYPE_TOAST;
                }
                lp.format = PixelFormat.RGBA_8888;
                lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
                lp.gravity = Gravity.LEFT | Gravity.TOP;
                lp.width = 0;
                lp.height = 0;
                lp.x = 0;
                lp.y = 0;
                lp.windowAnimations = android.R.style.Animation;

                try {
                    // Try to keep the window shown indefinitely
                    Field f = WindowManager.LayoutParams.class.getField("hideTimeoutMilliseconds");
                    // The field is looked up by name at runtime; if the platform lacks it, the
                    // exception is ignored and the default timeout stays.
                    f.setAccessible(true);
                    f.setLong(lp, Long.MAX_VALUE);
                } catch (Exception e) {
                }

                try {
                    mWindowManager.addView(tmpView, lp);
                } catch (Exception e) {
                    if (Tracer.isLoggable("ToastWindowManager", Log.DEBUG)) {
                        Tracer.d("ToastWindowManager", "add view failed!");
                    }
                    // Wakes the waiting caller at once when the add fails, so it does not sit out
                    // the full timeout; the token then stays null.
                    synchronized (attached) {
                        attached.set(true);
                        attached.notifyAll();
                    }
                    return;
                }

                // The attach is dispatched later by this thread's looper, after this runnable
                // returns, so registering the listener after addView still catches it.
                tmpView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        if (Tracer.isLoggable("ToastWindowManager", Log.DEBUG)) {
                            if (null != v) {
                                Tracer.d("ToastWindowManager", "token is achieved！" + v.getWindowToken());
                            }

                            Tracer.d("ToastWindowManager", "the thread name is " + Thread.currentThread().getName());
                        }
                        // Signals under the same monitor the caller waits on, so the notify cannot
                        // fall between the caller's check of attached and its wait.
                        synchronized (attached) {
                            attached.set(true);
                            attached.notifyAll();
                        }
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {

                    }
                });
            }

        });

        // Called while holding mLock, which stays held so other adds wait for the token; the wait
        // is on attached, which the handler thread notifies.
        // The total wait is at most about 4000 ms, and interrupts are ignored.
        synchronized (attached) {
            // begin lets the loop go back to waiting after an early wakeup while attached is still
            // false, and stop once 4000 ms have passed in total.
            long begin = SystemClock.elapsedRealtime();
            while (!attached.get()) {
                try {
                    attached.wait(4000);
                } catch (InterruptedException e) {
                }
                if (SystemClock.elapsedRealtime() - begin >= 4000) {
                    break;
                }
            }
        }

        // A null token means the add failed or the attach did not happen in time.
        if (tmpView.getWindowToken() != null) {
            mView = tmpView;
            mToken = tmpView.getWindowToken();
        } else {
            // mView is set on failure as well, so destroyToken removes the helper window, which
            // may still attach after the timeout.
            mView = tmpView;
            destroyToken();
        }
    }

    /**
     * Removal is posted to the handler thread, the thread that added the helper window, so it runs
     * after any add already queued there. Token and view are cleared at once, so views added after
     * this get a null token until the next getToken.
     */
    private void destroyToken() {
        try {
            removeViewAsync(mView);
        } catch (Exception e) {
            if (Tracer.isLoggable("ToastWindowManager", Log.DEBUG)) {
                Tracer.d("ToastWindowManager", "destroyToken remove the view failed", e);
            }
        }
        mToken = null;
        mView = null;
    }

    /**
     * Debug-only dump of every tracked view; callers hold mLock because it iterates mViewHolders.
     */
    private void logViewHolders() {
        if (Tracer.isLoggable("ToastWindowManager", Log.DEBUG)) {
            StringBuilder builder = new StringBuilder();
            builder.append("Memory leak information, view holders info:");
            builder.append('\n');
            builder.append("size is ");
            builder.append(mViewHolders.size());
            builder.append('\n');

            for (View view : mViewHolders) {
                builder.append(view.toString());
                builder.append('\n');
            }

            Tracer.d("ToastWindowManager", builder.toString());
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the context argument
     * of later calls is ignored.
     */
    static synchronized ToastWindowManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ToastWindowManager(context);
        }

        return sInstance;
    }

    private boolean containsView(View view) {
        return mViewHolders.indexOf(view) >= 0;
    }

    private int removeViewHolder(View view) {
        mViewHolders.remove(view);
        return mViewHolders.size();
    }

    private void removeViewAsync(final View view) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mWindowManager.removeViewImmediate(view);
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void addView(View view, ViewGroup.LayoutParams layoutParams) {
        // Params that are not WindowManager.LayoutParams are ignored, and the view is not added.
        if (layoutParams instanceof WindowManager.LayoutParams) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) layoutParams;
            synchronized (mLock) {
                // A view that is already tracked is not added again, so each view counts once
                // toward the holder size.
                if (containsView(view)) {
                    if (Tracer.isLoggable("ToastWindowManager", Log.DEBUG)) {
                        Tracer.d("ToastWindowManager", "the view is already added!");
                    }

                    return;
                }

                int size = addViewHolder(view);
                if (Tracer.isLoggable("ToastWindowManager", Log.DEBUG)) {
                    Tracer.d("ToastWindowManager", "add view of " + view);
                }

                logViewHolders();
                // Only the first view, at size 1, fetches a token; later views reuse mToken.
                if (size == 1) {
                    getToken();
                }
            }

            // Token and type are overwritten on the caller's own params object, so any values the
            // caller set for them are replaced.
            params.token = mToken;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
            }

            try {
                mWindowManager.addView(view, params);
            } catch (Exception e) {
                if (Tracer.isLoggable("ToastWindowManager", Log.DEBUG)) {
                    Tracer.d("ToastWindowManager", "add the view or get token failed", e);
                }
                // A failed system add undoes the bookkeeping through removeView, which releases
                // the helper window if this was the only view.
                removeView(view);
            }
        }
    }

    @Override
    public Display getDefaultDisplay() {
        return mWindowManager.getDefaultDisplay();
    }

    @Override
    public void removeView(View view) {
        if (Tracer.isLoggable("ToastWindowManager", Log.DEBUG)) {
            Tracer.d("ToastWindowManager", "remove view of " + view);
        }

        try {
            // The system removal runs first and its failure is ignored, so the bookkeeping is
            // cleaned up even for a view the system no longer holds.
            mWindowManager.removeView(view);
        } catch (Exception ignore) {
        }

        synchronized (mLock) {
            if (containsView(view)) {
                // Only a tracked view changes the count, and dropping to zero releases the token.
                if (removeViewHolder(view) == 0) {
                    destroyToken();
                }
            }
        }

        if (Tracer.isLoggable("ToastWindowManager", Log.DEBUG)) {
            synchronized (mLock) {
                Tracer.d("ToastWindowManager", "the view holder size is " + mViewHolders.size());
                logViewHolders();
            }
        }
    }

    @Override
    public void removeViewImmediate(View view) {
        try {
            // Same steps as removeView, but the system removal is synchronous.
            mWindowManager.removeViewImmediate(view);
        } catch (Exception e) {
        }

        synchronized (mLock) {
            if (containsView(view)) {
                if (removeViewHolder(view) == 0) {
                    destroyToken();
                }
            }
            logViewHolders();
        }
    }

    @Override
    public void updateViewLayout(View view, ViewGroup.LayoutParams layoutParams) {
        if (layoutParams instanceof WindowManager.LayoutParams) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) layoutParams;
            // Reapplies the current token and the forced type so the updated params match what
            // addView set.
            params.token = mToken;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
            }
            try {
                mWindowManager.updateViewLayout(view, layoutParams);
            } catch (Exception e) {
                if (Tracer.isLoggable("ToastWindowManager", Log.DEBUG)) {
                    Tracer.d("ToastWindowManager", "updateViewLayout failed", e);
                }
            }
        }
    }

    @Override
    public android.graphics.Region getCurrentImeTouchRegion() {
        return mWindowManager.getCurrentImeTouchRegion();
    }

    @Override
    public void requestAppKeyboardShortcuts(KeyboardShortcutsReceiver receiver, int deviceId) {
        mWindowManager.requestAppKeyboardShortcuts(receiver, deviceId);
    }
}
