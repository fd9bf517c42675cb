package com.zenrivio.verizon.web.ui;

import android.content.Context;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.verizon.models.AbstractBaseResponse;

/**
 * Runs one backend request of a screen: the progress dialog while it runs, the request in the
 * background, then success (a successful transaction) or failure (none, an error, or an
 * unsuccessful answer) on the main thread.
 */
public class WebCommPresenter {
    private static final String TAG = WebCommPresenter.class.getSimpleName();

    private final WebCommCallbacks callbacks;
    private volatile boolean busy;

    public WebCommPresenter(Context context, WebCommCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public boolean isBusy() {
        return busy;
    }

    public void execute(final Object payload) {
        busy = true;
        callbacks.showProgressDialog();
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AbstractBaseResponse result = null;
                try {
                    result = callbacks.processRequest(payload);
                } catch (Exception e) {
                    Logger.error(TAG, "Request failed: " + e);
                }
                final AbstractBaseResponse answer = result;
                TaskRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        busy = false;
                        callbacks.hideProgressDialog();
                        if (answer != null && answer.isTransactionSuccessful()) {
                            callbacks.onRequestSuccess(payload, answer);
                        } else {
                            callbacks.onRequestFailure(payload, answer);
                        }
                    }
                });
            }
        });
    }
}
