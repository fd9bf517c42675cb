package com.zenrivio.verizon.models;

/**
 * The carrier's answer about a subscription: the base fields plus its sub type and package id.
 */
public class GetVZSecureSubscriptionResponse extends AbstractBaseResponse {

    private final int subType;
    private final int packageId;

    public GetVZSecureSubscriptionResponse(int subType, int packageId) {
        this.subType = subType;
        this.packageId = packageId;
    }

    public int getSubType() {
        return subType;
    }

    public int getPackageId() {
        return packageId;
    }
}
