/*
 * Request body with one integer that Gson writes under the JSON key adblocker, set to 1 or 0 by
 * the preference client.
 */
package com.zenrivio.vpn_sdk.adtrackerblokersdk.cloudservice.tbcloudservice;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AdBlockerPreference {

    @SerializedName("adblocker")
    @Expose
    private Integer adBlocker;

    public void setAdBlocker(Integer adBlocker) {
        this.adBlocker = adBlocker;
    }

}
