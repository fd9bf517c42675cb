package com.zenrivio.activation;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The activation in progress: its mode (3: by an SMS sent back to the phone, loopback), the code
 * that SMS carries and the number it came from.
 */
public class ActivationManager {
    private static ActivationManager sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    private ActivationManager(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences("activation", Context.MODE_PRIVATE);
    }

    public static synchronized ActivationManager getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new ActivationManager(context);
        }
        return sInstance;
    }

    public int getActivationMode() {
        return mPrefs.getInt("activation_mode", 0);
    }

    public String getActivationCode() {
        return mPrefs.getString("activation_code", "");
    }

    public void setActivationSender(String sender) {
        mPrefs.edit().putString("activation_sender", sender).apply();
    }

    // The activation screen's state machine: the state it is in, who hears of changes, the
    // countdown of a phone check and what to do once activated.

    private static final int CHECK_SECONDS = 40;

    public com.zenrivio.command.PhoneStateCheckTask phoneStateTask;
    public com.zenrivio.command.CommandCallback callback;

    private com.ixsarix.activities.DialogListener mDialogListener;
    private com.ixsarix.core.LockoutCallbacks.LockoutEndListener mLockoutEndListener;
    private String mActionAfterActivation;
    private String mPremiumFeatureKey;
    private boolean mOnBoarding;
    private final android.os.Handler mHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private int mSecondsLeft;
    private volatile int mState = 2;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mSecondsLeft--;
            com.ixsarix.activities.DialogListener listener = mDialogListener;
            if (mSecondsLeft <= 0) {
                if (listener != null) {
                    listener.onStateTimeout(getState());
                }
                return;
            }
            if (listener != null) {
                listener.onProgress(mSecondsLeft);
            }
            mHandler.postDelayed(this, 1000);
        }
    };

    /** 2 (start the flow) until a state has been set; kept while this manager lives. */
    public int getState() {
        return mState;
    }

    public void setState(int state) {
        int old = mState;
        mState = state;
        com.ixsarix.activities.DialogListener listener = mDialogListener;
        if (listener != null) {
            listener.onStateChanged(old, state);
        }
    }

    /** The PIN was confirmed (5): go on to registration (7). */
    public void advance() {
        setState(7);
    }

    /** Tells the listener the current state again, so its step runs once more. */
    public void refresh() {
        int state = getState();
        if (mDialogListener != null) {
            mDialogListener.onStateChanged(state, state);
        }
    }

    public void setListeners(com.ixsarix.activities.DialogListener dialogListener,
            com.ixsarix.core.LockoutCallbacks.LockoutEndListener lockoutEndListener) {
        mDialogListener = dialogListener;
        mLockoutEndListener = lockoutEndListener;
    }

    /** Counts a phone check down, a second at a time, to a timeout of the current state. */
    public void startPhoneCheck() {
        mHandler.removeCallbacks(mTick);
        mSecondsLeft = CHECK_SECONDS;
        mHandler.postDelayed(mTick, 1000);
    }

    public void stopPolling() {
        mHandler.removeCallbacks(mTick);
        if (phoneStateTask != null) {
            phoneStateTask.cancel(true);
        }
    }

    public void setActionAfterActivation(String action) {
        mActionAfterActivation = action;
    }

    public String getActionAfterActivation() {
        return mActionAfterActivation;
    }

    public void setPremiumFeatureKey(String key) {
        mPremiumFeatureKey = key;
    }

    public void setOnBoarding(boolean onBoarding) {
        mOnBoarding = onBoarding;
    }

    public void release() {
        stopPolling();
    }

    public static synchronized void releaseInstance() {
        sInstance = null;
    }

    /** Permissions the activation waits for are still to be granted. */
    public void setPermissionPending(boolean pending) {
        mPrefs.edit().putBoolean("permission_pending", pending).apply();
    }
}
