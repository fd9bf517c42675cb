/*
 * Keeps the out-of-box registration's state in OobeStorage under three keys: oobe_pending,
 * oobe_result and oobe_synced. OobeRegistrationFlow sets pending and then hands its result to
 * handleRegistrationResult, which stores it, marks it unreported and clears pending on success.
 * start reruns the flow while pending remains, and needsSync followed by sync sends the stored
 * result once as an event report.
 */
package com.zenrivio.verizonoobe;

import android.content.Context;

import com.zenrivio.oobe.BackgroundRegistrationError.ResultCode;
import com.zenrivio.oobe.storage.OobeStorage;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.verizonoobe.stub.registration.OobeRegistrationFlow;

/**
 * The out-of-box registration's state: pending from the start of a registration until it
 * succeeds (retried on boot and on the retry broadcast), and its last result until reported.
 */
public final class OobeManager {

    private static OobeManager sInstance;
    private final Context context;

    private OobeManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized OobeManager getInstance(Context context) {
        // A call with a different application context replaces the instance, so the manager always
        // uses the current application.
        if (sInstance == null || sInstance.context != context.getApplicationContext()) {
            sInstance = new OobeManager(context);
        }
        return sInstance;
    }

    private OobeStorage storage() {
        return OobeStorage.getInstance(context);
    }

    /** Retries a registration that is still pending. */
    public void start() {
        // Nothing runs once a success or refreshState has cleared the flag.
        if (hasPendingState()) {
            new OobeRegistrationFlow(context).start();
        }
    }

    public void setPendingState() {
        // commit writes synchronously, so the flag is on disk before the background registration
        // starts.
        storage().edit().putBoolean("oobe_pending", true).commit();
    }

    public boolean hasPendingState() {
        return storage().getBoolean("oobe_pending", false);
    }

    public void clearPendingState() {
        storage().edit().remove("oobe_pending").commit();
    }

    /** Drops the pending state once the device is activated some other way. */
    public void refreshState() {
        if (RegistrationStorage.getInstance(context).isActivated()) {
            clearPendingState();
        }
    }

    public boolean needsSync() {
        // True only when a result has been stored and not yet reported; before the first
        // registration there is nothing to send.
        return storage().contains("oobe_result") && !storage().getBoolean("oobe_synced", false);
    }

    /** Reports the last result. */
    public void sync() {
        // The result goes out as an event report with fixed event and category fields plus the
        // stored description, or "" when none is stored.
        Report report = ReportFactory.createReport("event");
        report.putField("event", "oobe_registration");
        report.putField("category", "Registration");
        report.putField("result", storage().getString("oobe_result", ""));
        new ReportSessionImpl(context).send(report);
        // Marked synced once send returns, whatever the report's outcome.
        storage().edit().putBoolean("oobe_synced", true).commit();
    }

    public static void handleRegistrationResult(ResultCode result, OobeManager manager) {
        // Each new result resets synced to false, so it is reported once even if an earlier one
        // was already sent.
        manager.storage().edit().putString("oobe_result", result.getResultcodeDesc())
                .putBoolean("oobe_synced", false).commit();
        // Only SUCCESS clears the pending flag; any other code keeps it, so start retries the
        // registration.
        if (result.getResultcode() == ResultCode.SUCCESS.getResultcode()) {
            manager.clearPendingState();
        }
    }
}
