/*
 * Runs at most one fingerprint authentication at a time and passes its results to every registered
 * callback. startListening begins a session only when none is held and a sensor with an enrolled
 * finger exists; stopListening cancels it, and a system error clears it too. The cancellation
 * signal is shared state guarded by this object's lock, while callbacks sit in a copy-on-write
 * list so they can change during delivery.
 */
package com.zenrivio.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import com.zenrivio.identity.FingerprintCallback;
import com.zenrivio.identity.FingerprintResult;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens for the owner's fingerprint through the system's fingerprint service.
 */
@SuppressWarnings("deprecation")
public class FingerprintHelper implements com.zenrivio.identity.FingerprintAuthenticator {
    private final Context context;
    private final CopyOnWriteArrayList<FingerprintCallback> callbacks = new CopyOnWriteArrayList<FingerprintCallback>();
    /**
     * Set from startListening until stopListening or an error clears it; a success or failure
     * leaves it set.
     */
    private CancellationSignal cancel;

    public FingerprintHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    private FingerprintManager manager() {
        return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    /** A sensor is there and a finger is enrolled. */
    public boolean isAvailable() {
        FingerprintManager fm = manager();
        try {
            return fm != null && fm.isHardwareDetected() && fm.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            return false;
        }
    }

    public void addCallback(FingerprintCallback callback) {
        callbacks.addIfAbsent(callback);
    }

    public void removeCallback(FingerprintCallback callback) {
        // onRemoved fires only if the callback was registered.
        if (callbacks.remove(callback)) {
            callback.onRemoved();
        }
    }

    public synchronized void startListening() {
        if (cancel != null || !isAvailable()) {
            return;
        }
        cancel = new CancellationSignal();
        try {
            // No crypto object, flags 0 and a null handler, so events arrive on the main thread.
            manager().authenticate(null, cancel, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    for (FingerprintCallback cb : callbacks) {
                        cb.onAuthenticated();
                        cb.onSucceeded(result);
                    }
                }

                @Override
                public void onAuthenticationFailed() {
                    for (FingerprintCallback cb : callbacks) {
                        // A rejected finger keeps the session running; the result carries no
                        // message.
                        cb.onFailed(new FingerprintResult(null));
                    }
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    // Runs outside startListening's lock, so it takes the lock before clearing the
                    // signal.
                    synchronized (FingerprintHelper.this) {
                        cancel = null;
                    }
                    for (FingerprintCallback cb : callbacks) {
                        cb.onError(new FingerprintResult(errString));
                    }
                }
            }, null);
        } catch (SecurityException e) {
            // Nothing started, so a later startListening may try again.
            cancel = null;
        }
    }

    public synchronized void stopListening() {
        if (cancel != null) {
            cancel.cancel();
            cancel = null;
        }
    }
}
