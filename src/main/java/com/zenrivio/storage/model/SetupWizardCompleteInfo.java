/*
 * Keeps the time the setup wizard finished and stores it as a one-key JSON string, where toString
 * produces exactly the text the String constructor parses back.
 */
package com.zenrivio.storage.model;

import android.text.TextUtils;

import com.zenrivio.android.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Setup wizard completion info with one field: the completion time.
 * Completion time has default value: 0
 */
public class SetupWizardCompleteInfo {
    public static final String TAG = "SetupWizardCompleteInfo";
    private long setupWizardCompleteTime = 0;

    public SetupWizardCompleteInfo(long time) {
        this.setupWizardCompleteTime = time;
    }

    public long getSetupWizardCompleteTime() {
        return setupWizardCompleteTime;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("SETUP_WIZARD_COMPLETE_TIME", setupWizardCompleteTime);
        } catch (JSONException e) {
        }
        return json.toString();
    }

    public SetupWizardCompleteInfo(String jsonStr) {
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject jobj = new JSONObject(jsonStr);
                setupWizardCompleteTime = jobj.optLong("SETUP_WIZARD_COMPLETE_TIME");
            } catch (JSONException e) {
                // Malformed text is logged and the time keeps its default of 0; a null or empty
                // string skips parsing without a log, and well-formed JSON without the key also
                // gives 0.
                Logger.e(TAG, e.getMessage(), e);
            }
        }
    }
}
