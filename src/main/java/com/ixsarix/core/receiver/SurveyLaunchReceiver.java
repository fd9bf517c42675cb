package com.ixsarix.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.SurveyHelper;

public class SurveyLaunchReceiver extends BroadcastReceiver {

    private String TAG = SurveyLaunchReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        SurveyHelper mSurveyHelper = new SurveyHelper(context);
        // The notification flag picks the path. A notification tap calls the API directly.
        // Otherwise the time must be reached, nothing may be pending, and shouldPromptUser must
        // allow it.
        boolean mSurveyToBeLaunchedFrmNtf =
                intent.getBooleanExtra("survey_to_launch_frm_ntf", false);

        boolean npsHashJSONNotEmpty =
                (!TextUtils.isEmpty(ConfigManager.getInstance(context).getNpsSurveyJson())) ? true : false;

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG,"surveyLaunchedFromNtf " + mSurveyToBeLaunchedFrmNtf);
            Logger.debug(TAG,"npsHashJSONNotEmpty " + npsHashJSONNotEmpty);
        }
        // Both paths need a non-empty NPS JSON. With it empty, neither branch calls the API.
        if (mSurveyToBeLaunchedFrmNtf && npsHashJSONNotEmpty ) {

            if (mSurveyHelper.isSurveyEnabled() && !mSurveyHelper.isSurveyTaken()) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "Api call Before launching survey");
                }
                // The notification origin is recorded before the API call.
                mSurveyHelper.setLaunchedFromNotification(true);
                mSurveyHelper.callSurveyApi(5);
            }
        } else {
            if (!TextUtils.isEmpty(ConfigManager.getInstance(context).getNpsSurveyJson()) &&
                    mSurveyHelper.isSurveyTimeReached()
                    && !mSurveyHelper.isSurveyPending()){

                int retryCount = mSurveyHelper.getRetryCount();
                if (mSurveyHelper.isSurveyEnabled() && !mSurveyHelper.isSurveyTaken()) {
                    boolean shouldPromptUserInThisAPICall = mSurveyHelper.shouldPromptUser(retryCount);
                    if (shouldPromptUserInThisAPICall) {
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.debug(TAG, "Api call Before launching survey");
                        }
                        mSurveyHelper.callSurveyApi(5);
                    }
                }
            }
        }
    }
}
