package com.zenrivio.vpn_sdk.license;

/**
 * The ad and tracker blocker's credentials: the provisioned id and the key its requests are
 * signed with.
 */
public class ATBLicense {
    private final String provisionId;
    private final String secretKey;

    public ATBLicense(String provisionId, String secretKey) {
        this.provisionId = provisionId;
        this.secretKey = secretKey;
    }

    public String getProvisionId() {
        return provisionId;
    }

    public String getSecretKey() {
        return secretKey;
    }
}
