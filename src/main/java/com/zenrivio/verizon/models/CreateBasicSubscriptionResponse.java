/*
 * Holds the outcome of creating a basic subscription, on top of the base response fields. Its
 * account, product, license-count, feature and subscription-type fields are set one by one from a
 * server answer. Some values are derived when read: getSubscriptionCode maps the type string to a
 * numeric code, and getPackageId substitutes a default for an unset id. The string setters for the
 * two license counts turn an empty value into -1 and parse anything else as an integer.
 */
package com.zenrivio.verizon.models;

import android.text.TextUtils;

public class CreateBasicSubscriptionResponse extends AbstractBaseResponse {

    private String accountRef;
    private String activationCode;
    private String ccId;
    private String email;
    private String expiryDate;
    private boolean suspended;
    private String productKey;
    private String provisionId;
    private int serverRetryCount;
    /**
     * These counts start at 0 here, but the string setters store -1 for an empty value, so both 0
     * and -1 can appear for a count that was never given.
     */
    private int idtpLicenseCount;
    private int safeWifiLicenseCount;
    private long displayEnum;
    private long featureEnum;
    private int packageId;
    private String productName;
    private String productLabel;
    private String encryptedProductKey;
    private int roleType;
    private String subscriptionType;
    private String subscriptionLabel;
    private boolean eligible;
    private boolean trialPackage;
    private boolean cdcEnabled;
    private String displayName;
    private String componentProductKey;

    public String getAccountRef() {
        return accountRef;
    }

    public void setAccountRef(String accountRef) {
        this.accountRef = accountRef;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public void setCcId(String ccId) {
        this.ccId = ccId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setSuspended(boolean isSuspended) {
        this.suspended = isSuspended;
    }

    public String getProductKey() {
        return productKey;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public String getProvisionId() {
        return provisionId;
    }

    public void setProvisionId(String provisionId) {
        this.provisionId = provisionId;
    }

    public void setRoleType(int roleType) {
        this.roleType = roleType;
    }

    public String getEncryptedProductKey() {
        return encryptedProductKey;
    }

    public void setEncryptedProductKey(String encryptedProductKey) {
        this.encryptedProductKey = encryptedProductKey;
    }

    public int getServerRetryCount() {
        return serverRetryCount;
    }

    public void setServerRetryCount(int serverRetryCount) {
        this.serverRetryCount = serverRetryCount;
    }

    public int getIdtpLicenseCount() {
        return idtpLicenseCount;
    }

    public void setIdtpLicenseCount(int idtpLicenseCount) {
        this.idtpLicenseCount = idtpLicenseCount;
    }

    /**
     * An empty or null string stores -1. Any other value goes through Integer.parseInt, so "5"
     * stores 5 and non-numeric text throws NumberFormatException to the caller.
     */
    public void setIdtpLicenseCountFromString(String idtpLicenseCount) {
        if (TextUtils.isEmpty(idtpLicenseCount)) {
            setIdtpLicenseCount(-1);
        } else {
            setIdtpLicenseCount(Integer.parseInt(idtpLicenseCount));
        }
    }

    public int getSafeWifiLicenseCount() {
        return safeWifiLicenseCount;
    }

    public void setSafeWifiLicenseCount(int safeWifiLicenseCount) {
        this.safeWifiLicenseCount = safeWifiLicenseCount;
    }

    /**
     * Same rule as setIdtpLicenseCountFromString: empty or null gives -1, "2" gives 2, and
     * non-numeric text throws NumberFormatException.
     */
    public void setSafeWifiLicenseCountFromString(String safeWifiLicenseCount) {
        if (TextUtils.isEmpty(safeWifiLicenseCount)) {
            setSafeWifiLicenseCount(-1);
        } else {
            setSafeWifiLicenseCount(Integer.parseInt(safeWifiLicenseCount));
        }
    }

    public String getSubscriptionType() {
        return subscriptionType;
    }

    public boolean isCdcEnabled() {
        return cdcEnabled;
    }

    public void setCdcEnabledFlag(boolean mCdcEnabled) {
        this.cdcEnabled = mCdcEnabled;
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    /**
     * Maps the type case-insensitively to a code. FREE or SECURE_BASIC give 2, TRIAL or SP_TRIAL
     * give 3, and PREMIUM or SP_PAID give 4. Each SECURE_ line or bundle type and HOME_PROTECT
     * gets its own value from 1005 to 1035. So "sp_paid" returns 4 and "secure_multi_line_ny"
     * returns 1030. A null type is checked first because equalsIgnoreCase is called on it.
     */
    public int getSubscriptionCode() {
        String type = getSubscriptionType();
        if (type == null) {
            return 0;
        }
        if (type.equalsIgnoreCase("FREE") || type.equalsIgnoreCase("SECURE_BASIC"))
            return 2;
        else if (type.equalsIgnoreCase("TRIAL") || type.equalsIgnoreCase("SP_TRIAL"))
            //Free trial and SP trial
            return 3;
        else if (type.equalsIgnoreCase("PREMIUM") || type.equalsIgnoreCase("SP_PAID"))
            //Paid and SP paid
            return 4;
        else if (type.equalsIgnoreCase("SECURE_SINGLE_LINE"))
            return 1005;
        else if (type.equalsIgnoreCase("SECURE_MULTI_LINE"))
            return 1015;
        else if (type.equalsIgnoreCase("SECURE_SINGLE_LINE_BUNDLE"))
            return 1010;
        else if (type.equalsIgnoreCase("SECURE_MULTI_LINE_BUNDLE"))
            return 1020;
        else if (type.equalsIgnoreCase("SECURE_SINGLE_LINE_NY"))
            return 1025;
        else if (type.equalsIgnoreCase("SECURE_MULTI_LINE_NY"))
            return 1030;
        else if (type.equalsIgnoreCase("HOME_PROTECT"))
            return 1035;
        // Reached for any type not listed above, including an empty string, so "GOLD" returns 0.
        return 0;
    }

    public void setSubscriptionType(String subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    public void setSubscriptionLabel(String subscriptionLabel) {
        this.subscriptionLabel = subscriptionLabel;
    }

    public long getDisplayEnum() {
        return displayEnum;
    }

    public void setDisplayEnum(long feature) {
        this.displayEnum = feature;
    }

    public long getFeatureEnum() {
        return featureEnum;
    }

    public void setFeatureEnum(long feature) {
        this.featureEnum = feature;
    }

    /**
     * Treats 0 as unset and replaces it with 459, storing that value. After one read, every later
     * read and toString show 459 instead of 0; setPackageId can set the field back.
     */
    public int getPackageId() {
        if (packageId == 0) {
            packageId = Integer.valueOf("459");
        }
        return packageId;
    }

    public void setPackageId(int mPackageId) {
        this.packageId = mPackageId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductLabel() {
        return productLabel;
    }

    public void setProductLabel(String productLabel) {
        this.productLabel = productLabel;
    }

    public void setEligible(boolean eligible) {
        this.eligible = eligible;
    }

    public void setTrialPackage(boolean trialPackage) {
        this.trialPackage = trialPackage;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setComponentProductKey(String componentProductKey) {
        this.componentProductKey = componentProductKey;
    }

    public String getComponentProductKey() {
        return componentProductKey;
    }

    /**
     * Prints the raw packageId field, so it shows 0 until getPackageId has run. It leaves out the
     * base response fields as well as productName, productLabel, subscriptionLabel, displayName
     * and msisdn.
     */
    @Override
    public String toString() {
        return "CreateBasicSubscriptionResponse{" +
                "accountRef='" + accountRef + '\'' +
                ", activationCode='" + activationCode + '\'' +
                ", ccID='" + ccId + '\'' +
                ", email='" + email + '\'' +
                ", expiryDate='" + expiryDate + '\'' +
                ", isSuspend=" + suspended +
                ", productKey='" + productKey + '\'' +
                ", provisionId='" + provisionId + '\'' +
                ", serverRetryCount=" + serverRetryCount +
                ", idtpLicenseCount=" + idtpLicenseCount +
                ", safeWifiLicenseCount=" + safeWifiLicenseCount +
                ", displayEnum=" + displayEnum +
                ", featureEnum=" + featureEnum +
                ", packageId=" + packageId +
                ", encryptedProductKey='" + encryptedProductKey + '\'' +
                ", componentProductKey='" + componentProductKey + '\'' +
                ", roleType=" + roleType +
                ", subscriptionType='" + subscriptionType + '\'' +
                ", isEligible=" + eligible +
                ", isTrialPackage=" + trialPackage +
                ", isCDCEnabled=" + cdcEnabled +
                '}';
    }

    /** The phone number the subscription was asked for. */
    private String msisdn;

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }
}
