/*
 * Holds a user's subscriber details and access token, filled by setters or by Gson from JSON.
 */
package com.zenrivio.android.vpn.result.data;

import com.google.gson.annotations.SerializedName;

public class User {
    private Subscriber subscriber;

    /**
     * Without this annotation Gson would look for the key accessToken; the subscriber field keeps
     * its own name as its key.
     */
    @SerializedName("access_token")
    private String accessToken;

    public Subscriber getSubscriber() {
        return subscriber;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setSubscriber(Subscriber subscriber) {
        this.subscriber = subscriber;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public String toString() {
        return "User{" +
                "subscriber=" + subscriber +
                ", accessToken='" + accessToken + '\'' +
                '}';
    }
}
