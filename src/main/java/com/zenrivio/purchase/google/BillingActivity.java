/*
 * Runs a billing PendingIntent inside its own activity and hands the outcome to a callback carried
 * as an intent extra. start packs the callback stub and the PendingIntent into the launch intent.
 * onResume fires the PendingIntent for a result. The activity result, a missing intent or a failed
 * launch each lead to onBillingDone2, which rebuilds a PurchaseCallback2 from the stub, passes it
 * the status and data, and finishes the activity.
 */
package com.zenrivio.purchase.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcelable;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.utils.RuntimeRepository;

/**
 * Activity that launches the billing pending intent and reports its result back
 * through the callback stub.
 */
public class BillingActivity extends Activity {
    private static final String TAG = "BillingActivity";
            
    public static final void start(Context context, RuntimeRepository.Stub callbackStub,
            PendingIntent intent) throws Exception {
        final Intent billingIntent = new Intent(context, BillingActivity.class);
        // The stub is cast to Parcelable so it can travel as an extra; a stub that is not
        // Parcelable fails here with a ClassCastException, which start passes on to its caller.
        billingIntent.putExtra("mfe.ba.stub", (Parcelable) callbackStub);
        billingIntent.putExtra("mfe.ba.pi", intent);
        // NEW_TASK lets the activity be started from a context that is not itself an activity,
        // such as an application or service context.
        billingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(billingIntent);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        final PendingIntent pi = 
            (PendingIntent) getIntent().getParcelableExtra("mfe.ba.pi");
        // When the extra is missing, or the launch throws, control falls through to report status
        // 0 with null data, so the callback still gets an answer.
        if (pi != null) {
            try {
                // Request code 10001 is the only one that onActivityResult forwards to the
                // callback.
                startIntentSenderForResult(pi.getIntentSender(), 10001,
                        new Intent(), 0, 0, 0);
                return;
            } catch (IntentSender.SendIntentException e) {
                Logger.error(TAG, "startIntentSenderForResult()", e);
            }
        } 
        // No pending intent, or it could not be started
        onBillingDone2(0, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Logger.isLoggable(TAG, 3)) {
            Logger.debug(TAG, "onActivityResult(" + requestCode + ","+ resultCode + "," + data);
        }
        if (10001 == requestCode) {
            onBillingDone2(resultCode, data);
        }
    }
    
    /**
     * Any Exception while rebuilding or calling the callback is logged and swallowed, so finish
     * still runs afterwards.
     */
    private final void onBillingDone2(int status, Intent data) {
        try {
            final RuntimeRepository.Stub stub = 
                (RuntimeRepository.Stub) getIntent().getParcelableExtra("mfe.ba.stub");
            if (stub != null) {
                final GoogleBilling.PurchaseCallback2 cb2 = GoogleBilling.PurchaseCallback2.fromStub(stub);
                if (cb2 != null) {
                    cb2.onResult(status, data);
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, "onBillingDone()", e);
        }
        finish();
    }
}
