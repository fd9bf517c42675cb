/*
 * Runs a named in-process broadcast on a JobIntentService worker, optionally under a partial wake
 * lock. dispatch packs the name, the payload intent and the ordered flag into extras of an intent
 * aimed at this service. If a wake lock is asked for, only a RuntimeRepository key for it travels
 * in that intent, and the work is enqueued under JOB_ID. onHandleWork unpacks the extras, sends
 * through BroadcastManagerDelegate with a ResultWaiter as result receiver and blocks until that
 * receiver fires or the timeout passes. It then looks the wake lock up by its key and releases it.
 */
package com.zenrivio.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.zenrivio.android.annotation.FindBugsSuppressWarnings;
import com.zenrivio.android.debug.TraceableWakeLock;
import com.zenrivio.debug.Tracer;
import com.zenrivio.android.framework.AppConfigInjector;
import com.zenrivio.android.framework.Framework;
import com.zenrivio.android.utils.RuntimeRepository;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * This class is used to dispatch received broadcasts with WakeLock acquired
 */
@Deprecated
public class BroadcastDispacther extends JobIntentService {
    /**
     * JobIntentService requires the same job id for all work enqueued for one service class, so
     * every dispatch uses this one value.
     */
    private static final int JOB_ID = 101;
    private static final String TAG = "BroadcastDispacther";
    private static final String EXTRA_PORT = "mfe.broadcast.port";
    private static final String EXTRA_INTENT = "mfe.broadcast.intent";
    private static final String EXTRA_ORDERED = "mfe.broadcast.ordered";
    private static final String EXTRA_WAKE_LOCK = "mfe.broadcast.wakelock";
    /**
     * 20 000 ms; bounds both the wake lock's own timeout and how long onHandleWork waits for the
     * result receiver.
     */
    private static final long WAKE_LOCK_TIMEOUT = 1000 * 20;

    private static String getName(Intent intent) {
        return intent.getStringExtra(EXTRA_PORT);
    }

    private static Intent getIntent(Intent intent) {
        return (Intent) intent.getParcelableExtra(EXTRA_INTENT);
    }

    private static boolean isOrdered(Intent intent) {
        return intent.getBooleanExtra(EXTRA_ORDERED, false);
    }

    /**
     * The lock is not reference counted, so one release ends it however many acquires came before,
     * and the 20 s timeout frees it if no release ever comes. The lock object stays in the
     * process-wide repository and only its Stub key is put in the intent, so releaseWakeLock must
     * look it up again by that key.
     */
    private static void acquireWakeLock(Context context, Intent dispatchIntent) {
        TraceableWakeLock wakeLock = new TraceableWakeLock(context, PowerManager.PARTIAL_WAKE_LOCK, "framework", TAG);
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(1000 * 20);
        RuntimeRepository.Stub wakeLockId = RuntimeRepository.getPublicRepository().add(wakeLock);
        dispatchIntent.putExtra(EXTRA_WAKE_LOCK, wakeLockId);
    }

    /**
     * Removing the entry from the repository means a second call with the same intent finds
     * nothing to release. Any exception is logged rather than thrown, so callers continue their
     * own cleanup.
     */
    private static void releaseWakeLock(Intent dispatchIntent) {
        try {
            RuntimeRepository.Stub wakeLockId =
                    (RuntimeRepository.Stub) dispatchIntent.getParcelableExtra(EXTRA_WAKE_LOCK);
            if (wakeLockId != null) {
                TraceableWakeLock wakeLock = (TraceableWakeLock) RuntimeRepository.getPublicRepository()
                        .remove(wakeLockId);
                if (wakeLock != null) {
                    wakeLock.release();
                }
            }
        } catch (Exception ex) {
            Tracer.w(TAG, "releaseBroadcastWakeLock()", ex);
        }
    }

    public static void dispatch(Context context,
                                String name,
                                Intent intent,
                                boolean ordered,
                                boolean wakeLock) {
        Intent dispatchIntent = new Intent(context, BroadcastDispacther.class);
        try {
            dispatchIntent.putExtra(EXTRA_PORT, name);
            dispatchIntent.putExtra(EXTRA_INTENT, intent);
            dispatchIntent.putExtra(EXTRA_ORDERED, ordered);
            if (wakeLock) {
                acquireWakeLock(context, dispatchIntent);
            }
            enqueueWork(context, BroadcastDispacther.class, JOB_ID, dispatchIntent);
        } catch (Exception ignored) {
            releaseWakeLock(dispatchIntent);
            if (Tracer.isLoggable(TAG, Log.WARN)) {
                Tracer.w(TAG,
                        "dispatch(" + name + ", " + (intent != null ? intent.toUri(0) : null) + ", " + ordered + ")",
                        ignored);
            }
        }
    }

    @Override
    @FindBugsSuppressWarnings("NP_NULL_ON_SOME_PATH")
    protected void onHandleWork(@NonNull Intent intent) {
        // With postponable receivers disabled the work is dropped and only the wake lock is freed.
        if (!AppConfigInjector.getInstance(this).isPostPonableReceiverEnabled()) {
            releaseWakeLock(intent);
            return;
        }
        Tracer.d(TAG, "onHandleWork: Postponable receiver is enabled.");
        // Blocks this worker thread, not the caller of dispatch, until the framework reports it is
        // initialized.
        Framework.getInstance(this).waitUntilInitialized();

        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "Handling " + (intent != null ? intent.toUri(0) : null));
        }
        try {
            String name = getName(intent);
            Intent data = getIntent(intent);
            boolean ordered = isOrdered(intent);
            // A missing name or payload skips sending, and the code falls through to the release
            // below.
            if (name != null && data != null) {
                ResultWaiter waiter = new ResultWaiter();
                new BroadcastManagerDelegate(this).sendBroadcast(name, data, ordered, waiter);
                // Returns false on timeout or interrupt; either case is only logged.
                if (!waiter.awaitResult(WAKE_LOCK_TIMEOUT)) {
                    if (Tracer.isLoggable(TAG, Log.WARN)) {
                        Tracer.w(TAG,
                                "Broadcast timeout [" + name + ", " + data.toUri(0) + ", " + ordered + "]");
                    }
                }
            }
        } catch (Exception ex) {
            Tracer.w(TAG, "onHandleIntent()", ex);
        }
        // Placed after the try/catch so the lock is released even when sending throws.
        releaseWakeLock(intent);
    }

    /**
     * The semaphore starts with zero permits, so awaitResult blocks until onReceive adds one. A
     * permit released before awaitResult is called is still counted, so the order of the two calls
     * does not matter.
     */
    private static class ResultWaiter extends BroadcastReceiver {
        private final Semaphore semaphore = new Semaphore(0);

        boolean awaitResult(long timeout) {
            try {
                return semaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS);
            } catch (Exception ignored) {
                // Due InterruptedException
                return false;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            semaphore.release();
        }
    }
}
