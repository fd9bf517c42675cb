/*
 * Holds one Wi-Fi network name with an optional alternate name and a saved flag. It moves across
 * process boundaries as a Parcel, or into storage as a JSON string. Parcel round trips keep all
 * four fields in the order written. JSON keeps only ssid and dummyName, and fromJson restores the
 * object with saved set to true and then builds displayName. Objects made with the public
 * constructors never get displayName set, so getDisplayName returns null for them.
 */
package com.zenrivio.verizon.vpn.storageManager.helper;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ScannedWiFi implements Parcelable {
    private static final String logTag = ScannedWiFi.class.getSimpleName();
    private String ssid;
    private String dummyName;
    private boolean saved;
    private String displayName;

    public static final Creator<ScannedWiFi> CREATOR = new Creator<ScannedWiFi>() {
        @Override
        public ScannedWiFi createFromParcel(Parcel in) {
            return new ScannedWiFi(in);
        }

        @Override
        public ScannedWiFi[] newArray(int size) {
            return new ScannedWiFi[size];
        }
    };

    public ScannedWiFi(String wifiName, boolean secure) {
        this.ssid = wifiName;
        this.dummyName = "";
        this.saved = secure;
    }
    public ScannedWiFi(String wifiName, String dummyName, boolean secure) {
        this.ssid = wifiName;
        this.dummyName = dummyName;
        this.saved = secure;
    }
    public String getSsid() {
        return ssid;
    }
    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * Leaves displayName unset when dummyName is null or empty; otherwise it becomes the dummy
     * name followed by the SSID in parentheses, e.g. "Home" and "net1" give "Home (net1)".
     */
    private void buildDisplayName() {
        if(TextUtils.isEmpty(dummyName)){
            return;
        }

        this.displayName = dummyName + "" + " (" + ssid + ")";
    }

    public boolean isSaved() {
        return saved;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String toJson(){
        JSONObject json_ssid = new JSONObject();
        try {
            json_ssid.put("ssid", ssid);
            json_ssid.put("dummyName", dummyName);
        } catch (JSONException e) {
            if (Logger.isLoggable(logTag, Log.ERROR)) {
                Logger.e(logTag, e.getLocalizedMessage());
            }
        }
        return json_ssid.toString();
    }

    /**
     * Returns null when the string is not valid JSON or lacks either key, since getString throws
     * JSONException for a missing key and the catch only logs.
     */
    public static ScannedWiFi fromJson(String jString){
        ScannedWiFi scannedWiFi = null;
        try {
            JSONObject jsonObject = new JSONObject(jString);
            String wiFiName =jsonObject.getString("ssid");
            String dummyName =jsonObject.getString("dummyName");
            scannedWiFi = new ScannedWiFi(wiFiName,dummyName,true);
            scannedWiFi.buildDisplayName();
        } catch (JSONException e) {
            if (Logger.isLoggable(logTag, Log.ERROR)) {
                Logger.e(logTag, e.getLocalizedMessage());
            }
        }
        return scannedWiFi;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ssid);
        dest.writeString(dummyName);
        dest.writeByte((byte) (saved ? 1 : 0));
        dest.writeString(displayName);
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them; changing one order without
     * the other mixes up the values.
     */
    protected ScannedWiFi(Parcel in) {
        ssid = in.readString();
        dummyName = in.readString();
        saved = in.readByte() != 0;
        displayName = in.readString();
    }
}
