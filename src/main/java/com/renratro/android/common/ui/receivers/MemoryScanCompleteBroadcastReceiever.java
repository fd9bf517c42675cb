/*
 * Turns a memory-scan-complete broadcast into a MemoryScanResult and hands it to the callback
 * supplied at construction. The receiver reads total memory, free memory and the low-memory flag
 * from the intent extras. It passes them on synchronously inside onReceive.
 */
package com.renratro.android.common.ui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MemoryScanCompleteBroadcastReceiever extends BroadcastReceiver {

    public MemoryScanCallback<MemoryScanResult> callback;

    public MemoryScanCompleteBroadcastReceiever(MemoryScanCallback<MemoryScanResult> callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The getLong and getBoolean calls below return 0 or false for any key the broadcast did
        // not include.
        Bundle extras = intent.getExtras();

        MemoryScanResult result = new MemoryScanResult();
        result.totalMemory = extras.getLong("com.renratro.android.common.receiver.intent.EXTRA_TOTAL_MEMORY");
        result.freeMemory = extras.getLong("com.renratro.android.common.receiver.intent.EXTRA_FREE_MEMORY");
        result.lowMemory = extras.getBoolean("com.renratro.android.common.receiver.intent.EXTRA_IS_LOW_MEMORY");

        // Runs on the receiver's thread inside onReceive, so the callback should return quickly.
        callback.onResult(result);
    }
    
    /**
     * Not static, so each result is tied to an instance of the receiver, and onReceive can assign
     * its private fields directly.
     */
    public class MemoryScanResult {
        private long totalMemory;
        private long freeMemory;
        private boolean lowMemory;

        public long getTotalMemory() {
        	return totalMemory;
        }
        
        public long getFreeMemory() {
        	return freeMemory;
        }
        
        public boolean isLowMemory() {
        	return lowMemory;
        }
    }
}
