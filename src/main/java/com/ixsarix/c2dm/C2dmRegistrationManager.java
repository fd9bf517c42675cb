package com.ixsarix.c2dm;

import android.content.Context;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.messaging.DefaultMessagingClient;
import com.zenrivio.messaging.MessagingClient;

/**
 * One push registration that a screen waits on: started from STATE_INITIAL, it registers through
 * the app's messaging client in the background and ends in STATE_SUCCESS (a token is kept),
 * SERVICE_NOT_AVAILABLE (none came) or STATE_TIMEOUT. The listener hears each change on the main
 * thread.
 */
public class C2dmRegistrationManager {

    public interface RegistrationListener {
        void onStateChanged();
    }

    private static final long TIMEOUT_MILLIS = 60000L;

    private final MessagingClient client;
    private volatile String state = "STATE_INITIAL";
    private RegistrationListener listener;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            finish("STATE_TIMEOUT");
        }
    };

    public C2dmRegistrationManager(Context context) {
        client = new DefaultMessagingClient(context);
    }

    public void setListener(RegistrationListener listener) {
        this.listener = listener;
    }

    public String getState() {
        return state;
    }

    public void start() {
        state = "STATE_PROGRESSING";
        TaskRunner.postDelayed(timeout, TIMEOUT_MILLIS);
        TaskRunner.runInBackground(new Runnable() {
            @Override
            public void run() {
                String result;
                try {
                    client.register();
                    result = client.getToken() != null ? "STATE_SUCCESS" : "SERVICE_NOT_AVAILABLE";
                } catch (RuntimeException e) {
                    result = "SERVICE_NOT_AVAILABLE";
                }
                final String end = result;
                TaskRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        finish(end);
                    }
                });
            }
        });
    }

    private void finish(String end) {
        if (!"STATE_PROGRESSING".equals(state)) {
            return;
        }
        TaskRunner.remove(timeout);
        state = end;
        if (listener != null) {
            listener.onStateChanged();
        }
    }

    /** Stops waiting: a result that comes later changes nothing. */
    public void release() {
        TaskRunner.remove(timeout);
        listener = null;
        if ("STATE_PROGRESSING".equals(state)) {
            state = "STATE_INITIAL";
        }
    }
}
