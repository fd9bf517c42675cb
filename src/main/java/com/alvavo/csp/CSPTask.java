package com.alvavo.csp;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.csp.common.api.CSPConnectionResponse;
import com.zenrivio.csp.common.api.CSPConnection;
import com.zenrivio.csp.common.result.CspResult;
import com.zenrivio.csp.common.result.ResultCallback;
import com.zenrivio.csp.common.result.ConnectionCallbacks;
import com.zenrivio.csp.core.CspCore;

/**
 * Base for one CSP call per instance: execute() connects, onSuccess runs doAction, and the result
 * comes back through onResult. onTaskFinished gets null on setup, doAction or empty-result
 * failures.
 */
public abstract class CSPTask<T extends CspResult> implements ResultCallback<T>, ConnectionCallbacks {
    private static final String TAG = "CSPTask";

    private final Context mContext;
    private CSPConnection mClient = null;

    public CSPTask(Context context) {
        super();
        // Holds the application context so the task never keeps an Activity alive.
        mContext = context.getApplicationContext();
    }

    /**
     * An implementation of the execute() method. Creates a new CSPConnection with appropriate capabilities and calls connect()
     */
    public final void execute() {
        try {
            CSPConnection.Builder ccbuilder = new CSPConnection.Builder(mContext);
            // APIs and callbacks must be added before build().
            addRequiredAPI(ccbuilder);
            ccbuilder.addConnectionCallbacks(this);
            mClient = ccbuilder.build();
            mClient.connect();
        } catch (Exception e) {
            Logger.debug(TAG, "execute()", e);
            // Setup errors finish with null and no disconnect, since mClient may not exist or be
            // connected.
            onTaskFinished(null);
        }
    }

    /**
     * Override this function to change the default APIs required from CSPConnection.
     *
     * @param builder -  the connection builder created by execute()
     */
    protected void addRequiredAPI(CSPConnection.Builder builder) {
        builder.addApi(CspCore.API);
    }

    /**
     * Implementation of the ConnectionCallbacks interface. When CSPConnection connects, the onSuccess() method is called. The parent class keeps a reference to the CSPConnection object that
     * is used by doAction() to make the API call.
     *
     * @param resp - CSPConnection response status
     */
    @Override
    public final void onSuccess(CSPConnectionResponse resp) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "onSuccess(" + resp.getStatus() + ")");
        }
        // only if CSPConnection is called successfully
        if (resp.getStatus().equals(new CSPConnectionResponse(0).getStatus())) {
            try {
                T result = doAction(mClient);
                if(result != null){
                    // A non-null result finishes later through onResult, which closes the
                    // connection, so it is left open here.
                    result.setResultCallback(this);
                    return;
                }
            } catch (Exception e) {
                Logger.warn(TAG, "doAction()", e);
            }
            // Reached when doAction returned null or threw.
            mClient.disconnect();
            onTaskFinished(null);
        }
    }

    /**
     * Implementation of the ConnectionCallbacks interface. If CSPConnection failed to setup for some reason, this callback gets called.
     *
     * @param resp - CSPConnection response status
     */
    @Override
    public final void onFailure(CSPConnectionResponse resp) {
        // A failed connection finishes the task with null so subclasses learn of it.
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "onFailure(" + resp.getStatus() + ")");
        }
        onTaskFinished(null);


    }

    /**
     * Implementation of the ConnectionCallbacks interface. This callback gets called when CSPConnection was disconnected from CSPConnection
     * service
     *
     * @param resp - CSPConnection response status
     */
    @Override
    public final void onStop(CSPConnectionResponse resp) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "onStop(" + resp.getStatus() + ")");
        }
    }

    /**
     * Implementation of the ResultCallback interface. This callback gets called when the API call has completed and the T result object is handed over back to
     * the caller. The result is passed to onTaskFinished() and the connection is closed here.
     *
     * @param resp - result of the API call
     */
    @Override
    public final void onResult(T resp) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            // resp must be non-null; its status is read even when logging is off.
            if (resp.getStatus().isSuccess()) {
                Logger.debug(TAG, "onResult(" + true + ")");
            } else {
                Logger.debug(TAG, "onResult(" + false + ") = " + resp.getError().getMessage());
            }
        }
        // The subclass handler runs before the connection is closed.
        onTaskFinished(resp);
        mClient.disconnect();
    }

    protected final Context getApplicationContext() {
        return mContext;
    }

    /**
     * This function is a callback for when the task is finished
     *
     * @param result from the task, or null if it failed
     */
    protected void onTaskFinished(T result){

    }

    /**
     * This function gets called once the CSP connection is set up. The function returns a value of type T.
     *
     * @param client CSP API connection to get API response
     * @return type <T></T> generic object
     * @throws Exception if the API call fails
     */
    protected abstract T doAction(CSPConnection client) throws Exception;
}
