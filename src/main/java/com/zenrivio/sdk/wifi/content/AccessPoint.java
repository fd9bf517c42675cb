package com.zenrivio.sdk.wifi.content;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.Charset;

/**
 * This class represents the Access Point
 * It implements ScanObject interface and can be passed to
 * WifiSecurityManager's scan() method.
 *
 * The class generates an <b>ID</b> from the Base64 encoded SSID and BSSID.
 */
public class AccessPoint implements ScanObject {
    /**
     * Both fields start as "" and the constructors only overwrite them with non-null values, so
     * hashCode() and equals() never see null.
     */
    private String ssid = "";
    private String bssid = "";

    /**
     * Create an AccessPoint with SSID and BSSID
     *
     * @param ssid the SSID of the AccessPoint
     * @param bssid the BSSID of the AccessPoint
     */
    public AccessPoint(String ssid, String bssid) {
        if (ssid!=null) {
            this.ssid = ssid;
        }
        if (bssid!=null) {
            this.bssid = bssid;
        }
    }

    /**
     * create an AccessPoint from an ID as produced by getID()
     * @param uri the "base64(ssid):base64(bssid)" ID
     */
    public AccessPoint(String uri) {
    	if(!TextUtils.isEmpty(uri)){
	    	// A limit of -1 keeps trailing empty parts, so "YQ==:" still splits into two parts.
	    	// Base64 never contains ':', so the separator is unambiguous.
	    	String [] s = uri.split(":",-1);
	    	if(s.length>=2){
	    		if(!TextUtils.isEmpty(s[0])){
					try {
						// A part that fails to decode is skipped and leaves that field as "".
						this.ssid = new String(Base64.decode(s[0].getBytes(), Base64.NO_WRAP),Charset.forName("UTF-8"));
					}catch (Exception e){

					}
	    		}
				if(!TextUtils.isEmpty(s[1])){
					try {
						this.bssid = new String(Base64.decode(s[1].getBytes(), Base64.NO_WRAP),Charset.forName("UTF-8"));
					}catch (Exception e){

					}
				}
	    	}
    	}
    }

    /**
     * Get the BSSID of the AccessPoint
     *
     * @return BSSID
     */
    public String getBSSID() {
        return bssid;
    }

    @Override
    public String getID() {
        // An ID is produced only when both values are non-empty; otherwise it is "". For example,
        // ssid "a" and bssid "b" give "YQ==:Yg==".
        if(!TextUtils.isEmpty(bssid)&&!TextUtils.isEmpty(ssid)) {
			return Base64.encodeToString(ssid.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP)+":" +
					Base64.encodeToString(bssid.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
        }
        return "";
    }

    /**
     * Get the SSID of the AccessPoint
     *
     * @return SSID
     */
    public String getSSID() {
        return ssid;
    }

    @Override
    public int hashCode() {
        int result = ssid.hashCode();
        result = 31 * result + bssid.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AccessPoint that = (AccessPoint) o;

        if (!ssid.equals(that.ssid)) return false;
        return bssid.equals(that.bssid);
    }
}
