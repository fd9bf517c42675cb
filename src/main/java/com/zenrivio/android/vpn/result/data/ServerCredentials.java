package com.zenrivio.android.vpn.result.data;

/**
 * The server a tunnel came up with.
 */
public class ServerCredentials {
    private final String country;

    public ServerCredentials(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }
}
