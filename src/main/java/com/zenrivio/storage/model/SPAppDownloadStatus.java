/*
 * Holds an app download status code and the time it was set, and round-trips them through a JSON
 * string. toString writes both values under fixed keys and the String constructor reads the same
 * keys back, so the two key names must stay in step.
 */
package com.zenrivio.storage.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App downloading status has two fields: statusCode and statusTime. And
 * status time has default value: 0
 */
public class SPAppDownloadStatus {
    /**
     * Stays -1 only when the JSON string is null, empty or unparsable; a parsed object that lacks
     * the key gets 0 from optInt.
     */
    private int downloadStatusCode = -1;
    private long statusTime = 0;

    public SPAppDownloadStatus(int statusCode, long statusTime) {
        this.downloadStatusCode = statusCode;
        this.statusTime = statusTime;
    }

    public int getDownloadStatusCode() {
        return downloadStatusCode;
    }

    public long getStatusTime() {
        return statusTime;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("DOWNLOAD_STATUS_CODE", downloadStatusCode);
            json.put("DOWNLOAD_STATUS_TIME", statusTime);
        } catch (JSONException e) {
        }
        return json.toString();
    }

    public SPAppDownloadStatus(String jsonStr) {
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject jobj = new JSONObject(jsonStr);
                downloadStatusCode = jobj.optInt("DOWNLOAD_STATUS_CODE");
                statusTime = jobj.optLong("DOWNLOAD_STATUS_TIME");
            } catch (JSONException e) {
            }
        }

    }
}
