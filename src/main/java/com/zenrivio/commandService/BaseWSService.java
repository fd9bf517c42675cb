/*
 * Hands each start request to the subclass and stops the service once no operation started through
 * it is still running. While a request is being handled, operations that end do not stop the
 * service; the check after the request stops it if nothing is left.
 */
package com.zenrivio.commandService;

import android.app.Service;
import android.content.Intent;

import com.ixsarix.core.CommandListener;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.command.Command;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A service that handles each request on its own and stops once every operation it started has
 * ended and no new request came in.
 */
public abstract class BaseWSService extends Service implements CommandListener {
    private static final String TAG = "BaseWSService";
    private final Object syncObject = new Object();
    private int nOperationCount = 0;
    protected volatile boolean mbNewServiceReq = false;
    protected static ConcurrentLinkedQueue<Command> mExecuteCommandQueue = new ConcurrentLinkedQueue<Command>();
    protected static ConcurrentLinkedQueue<CommandDispatcher> mSendCommandToServerSIQueue = new ConcurrentLinkedQueue<CommandDispatcher>();

    protected abstract void handleRequest(Intent intent);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mbNewServiceReq = true;
        // A null intent is skipped, but the service still stops if nothing is running.
        if (null != intent) {
            handleRequest(intent);
        }
        // Clearing the flag and checking the count under the same lock as operationEnded means
        // that when the last operation ends around now, one of the two stops the service.
        synchronized (syncObject) {
            mbNewServiceReq = false;
            if (0 == nOperationCount) {
                stopSelf();
            }
        }
        // After the system kills the service it is not restarted until a new start request comes.
        return START_NOT_STICKY;
    }

    @Override
    public void operationStart(String tag, String eventInfo) {
        synchronized (syncObject) {
            nOperationCount++;
            Logger.debug(tag, "Starting operation " + eventInfo + ". Total operations = " + nOperationCount);
        }
    }

    @Override
    public void operationEnded(String tag, String eventInfo) {
        synchronized (syncObject) {
            nOperationCount--;
            Logger.debug(tag, "Ending operation " + eventInfo + ". Remaining operations = " + nOperationCount);
            if (nOperationCount <= 0 && !mbNewServiceReq) {
                nOperationCount = 0;
                stopSelf();
            }
        }
    }

    public static void addCommandToExecute(Command cmd) {
        mExecuteCommandQueue.add(cmd);
    }

    public static void registerServerInterfaceObject(CommandDispatcher si) {
        mSendCommandToServerSIQueue.add(si);
    }

    private com.zenrivio.android.util.WakeLockHelper wakeLock;

    /** Keeps the CPU awake while a request runs. */
    protected synchronized void acquireWakeLock(android.content.Context context) {
        // The helper is made once per service instance with a partial wake lock and the class name
        // as tag, then acquired on each call.
        if (wakeLock == null) {
            wakeLock = new com.zenrivio.android.util.WakeLockHelper(context, android.os.PowerManager.PARTIAL_WAKE_LOCK,
                    "WS", getClass().getSimpleName());
        }
        wakeLock.acquire();
    }

    protected synchronized void releaseWakeLock() {
        // Release is skipped when nothing is held, so calling it with no lock acquired does
        // nothing.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
