package com.ixsarix.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.SurveyActivity;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.DataStorage;

/**
 * The feedback (NPS) survey prompt: when it is due and how often it was turned away. The survey
 * comes from the server's NPS configuration (ConfigManager.getNpsSurveyJson), a JSON object with
 * the survey's "survey_hash" and "days": the days after activation, and then after each prompt,
 * before the survey is offered. The prompt itself is SurveyActivity.
 */
public class SurveyHelper {
    private static final String TAG = "SurveyHelper";
    /** The prompts a user may turn away before the survey is no longer offered. */
    private static final int MAX_PROMPTS = 5;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    public SurveyHelper(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences("survey", Context.MODE_PRIVATE);
    }

    /** The threats the virus scan has found on the device; 0 without the threat service. */
    public int getThreatCount() {
        com.zenrivio.vsm.sdk.ThreatManager manager = (com.zenrivio.vsm.sdk.ThreatManager)
                com.zenrivio.vsm.sdk.SdkManager.getInstance(mContext).getService("sdk:ThreatMgr");
        return manager == null ? 0 : manager.getThreatCount();
    }

    private JSONObject getSurvey() {
        String json = ConfigManager.getInstance(mContext).getNpsSurveyJson();
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            Logger.w(TAG, "NPS survey config unreadable", e);
            return null;
        }
    }

    /** The server configured a survey. */
    public boolean isSurveyEnabled() {
        JSONObject survey = getSurvey();
        return survey != null && !TextUtils.isEmpty(survey.optString("survey_hash"));
    }

    public boolean isSurveyTaken() {
        return DataStorage.getInstance(mContext).isSurveyCompleted();
    }

    /** The survey's days have passed since the last prompt, or since activation before the first. */
    public boolean isSurveyTimeReached() {
        JSONObject survey = getSurvey();
        if (survey == null) {
            return false;
        }
        DataStorage storage = DataStorage.getInstance(mContext);
        long since = storage.getLastSurveyTime() != 0 ? storage.getLastSurveyTime() : storage.getActivationTime();
        return since != 0 && DateFormatUtils.getDaysSince(since) >= survey.optInt("days", 0);
    }

    /** A prompt was opened less than a day ago and the user has not answered it yet. */
    public boolean isSurveyPending() {
        long opened = mPrefs.getLong("pending_since", 0L);
        return opened != 0 && DateFormatUtils.getHoursSince(opened) < 24;
    }

    /** The prompts turned away so far. */
    public int getRetryCount() {
        return mPrefs.getInt("retry_count", 0);
    }

    public boolean shouldPromptUser(int retryCount) {
        return retryCount < MAX_PROMPTS;
    }

    /** The survey was asked for from a notification: the prompt goes straight to the survey. */
    public void setLaunchedFromNotification(boolean fromNotification) {
        mPrefs.edit().putBoolean("from_notification", fromNotification).commit();
    }

    public boolean isOnline() {
        return CommonPhoneUtils.isNetworkAvailable(mContext);
    }

    /**
     * Opens the survey prompt with the configured survey, unless it was turned away maxPrompts
     * times. Offline nothing opens; the next launch of the app asks again.
     */
    public void callSurveyApi(int maxPrompts) {
        JSONObject survey = getSurvey();
        if (survey == null || getRetryCount() >= maxPrompts || !isOnline()) {
            return;
        }
        mPrefs.edit().putLong("pending_since", System.currentTimeMillis()).commit();
        Intent intent = new Intent(mContext, SurveyActivity.class)
                .putExtra("survey_hash", survey.optString("survey_hash"))
                .putExtra("trigger messaging", mPrefs.getBoolean("from_notification", false))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        setLaunchedFromNotification(false);
    }

    /** The user answered the prompt: it counts as one more prompt turned away. */
    public void dismissPrompt() {
        mPrefs.edit().putLong("pending_since", 0L).putInt("retry_count", getRetryCount() + 1).commit();
    }

    /** The user went on to the survey: the prompts start counting again. */
    public void resetState() {
        mPrefs.edit().putInt("retry_count", 0).putBoolean("from_notification", false).commit();
    }

    /** The threats found so far, as the app's settings count them. */
    public int getStoredThreatCount() {
        return (int) com.zenrivio.wsstorage.SettingsStore.getInstance(mContext).getAllThreatsFound();
    }
}
