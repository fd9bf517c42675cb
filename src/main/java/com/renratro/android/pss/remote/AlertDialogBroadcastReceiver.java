package com.renratro.android.pss.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.common.util.concurrent.SettableFuture;

public class AlertDialogBroadcastReceiver extends BroadcastReceiver {
    private SettableFuture<Integer> resultFuture;

    public AlertDialogBroadcastReceiver(SettableFuture<Integer> resultFuture) {
        this.resultFuture = resultFuture;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as 0 and is ignored. Only a non-zero selection completes the
        // future, and a later one does not replace it.
        int result = intent.getIntExtra("DialogSelection", 0);
        if (result != 0) {
            resultFuture.set(result);
        }
    }
}
