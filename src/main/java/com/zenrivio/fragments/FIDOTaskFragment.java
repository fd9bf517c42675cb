/*
 * Looks up the device's mobile number on a background thread when the host activity has the
 * required permissions, then signals the task as finished. Lookup runs only when a specific
 * carrier services package is installed. A non-empty result is stored in settings and reported as
 * success. Otherwise the failure is reported and the stored number is cleared.
 */
package com.zenrivio.fragments;

import android.app.Activity;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.partner.analytics.AnalyticsHelper;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.utils.MdnResolver;
import com.zenrivio.utils.MdnWithSource;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.ixsarix.utils.CommonPhoneUtils;

public class FIDOTaskFragment extends TaskFragment {

    private static final String TAG = FIDOTaskFragment.class.getSimpleName();

    @Override
    public void runInBackground() {
        // The work runs off the UI thread. notifyFinished is called after processing, and also
        // when the activity is gone or permissions are missing, so the task still completes in
        // those cases.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final FragmentActivity activity = getActivity();

                if(activity != null && PermissionUtils.hasRequiredPermissions(activity)) {
                    processFidoResult(activity);
                }
                notifyFinished();
            }
        });
    }

    /**
     * private method to process FIDO result.
     */
    private void processFidoResult(Activity activity) {
        // Without the services package nothing is resolved, stored or reported, and the stored
        // number is left unchanged.
        if(CommonPhoneUtils.isPackageInstalled(activity.getApplicationContext(), "com.verizon.mips.services")){
            MdnWithSource fidoMdnResult = resolveMdn(activity);
            if (Logger.isLoggable(TAG, 3)) {
                Logger.debug(TAG, "Result FIDO Mdn " + (fidoMdnResult != null?fidoMdnResult.toString():"NULL"));
            }
            // Success needs both a result object and a non-empty number; a result with an empty
            // number counts as failure.
            if (fidoMdnResult != null && !TextUtils.isEmpty(fidoMdnResult.getMdnNumber())) {
                VerizonSettings.getInstance(activity.getApplicationContext()).setMdn(fidoMdnResult.getMdnNumber());
                reportFidoSuccess(activity,fidoMdnResult);
            }else {
                reportFidoFailure(activity, fidoMdnResult);
            }
        }
    }

    private void reportFidoSuccess(Activity activity, MdnWithSource fidoMdnResult) {
        AnalyticsEvents.trackEvent(activity, VZGAEvent.FIDO_SUCCESS,null,null,null);
    }

    /**
     * Labels carry the result type, or "NULL" when no result came back, and the installed version
     * of the services package. The stored number is cleared even when reporting is disabled.
     */
    protected void reportFidoFailure(Activity activity, MdnWithSource fidoMdnResult) {
        ReportSession session = new ReportSessionImpl(activity.getApplicationContext());
        if (session.isEnabled()) {
            if(Logger.isLoggable(TAG, 3))
            Logger.debug(TAG, "reporting FIDO failure event");
            Report mReport = AnalyticsHelper.createReport(VZGAEvent.FIDO_FAILURE,activity.getApplicationContext(),null,null,null);
            mReport.putField("Event.Label.1", fidoMdnResult != null ? fidoMdnResult.getResultType().toString() : "NULL");
            mReport.putField("Event.Label.2", CommonPhoneUtils.getPackageVersionName(activity.getApplicationContext(), "com.verizon.mips.services"));
            session.send(mReport);
        }
        VerizonSettings.getInstance(activity.getApplicationContext()).setMdn("");
    }

    /**
     * Resolves the MDN using lookup.
     */
    protected MdnWithSource resolveMdn(Activity activity) {
        return new MdnResolver.Lookup(activity).resolve(activity);
    }

}
