/*
 * Records whether the EULA was accepted and when, with setters for later changes, and converts the
 * pair to and from JSON under EULA_STATUS and EULA_STATUS_TIME. The output of toString is the
 * input the String constructor expects.
 */
package com.zenrivio.storage.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupWizardEULAStatus {
    private boolean eulaAccepted;
    private long eulaStatusTime;

    public SetupWizardEULAStatus(boolean eulaStatus, long eulaStatusTime) {
        this.eulaAccepted = eulaStatus;
        this.eulaStatusTime = eulaStatusTime;
    }

    public long getEulaStatusTime() {
        return eulaStatusTime;
    }

    public boolean isEulaAccepted() {
        return eulaAccepted;
    }

    public void setEulaAccepted(boolean eulaAccepted) {
        this.eulaAccepted = eulaAccepted;
    }

    public void setEulaStatusTime(long eulaStatusTime) {
        this.eulaStatusTime = eulaStatusTime;
    }

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("EULA_STATUS", eulaAccepted);
            jsonObject.put("EULA_STATUS_TIME", eulaStatusTime);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    public SetupWizardEULAStatus(String jsonStr) {
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject jobj = new JSONObject(jsonStr);
                // optBoolean and optLong fall back to false and 0 for missing keys, so a status
                // parsed from {} reads as not accepted at time 0; null, empty or malformed input
                // leaves the same field defaults.
                eulaAccepted = jobj.optBoolean("EULA_STATUS");
                eulaStatusTime = jobj.optLong("EULA_STATUS_TIME");
            } catch (JSONException e) {
            }
        }
    }
}
