/*
 * Holds the app and device facts sent with each visit request. The device fields are read once,
 * when the object is built, from android.os.Build and the default Locale. The app id, device id,
 * timezone offset, account, skill, accessibility state and the two hash strings are the only
 * settable fields.
 */
package com.evdedex.mobile.android.model;

/**
 * What the visit requests tell the chat server about the app and device.
 */
public class LPMobileEnvironment
{
    private String appID;
    /**
     * Fixed at "1.0"; there is no setter.
     */
    private String sdkVersion = "1.0";
    private String platform;
    /**
     * The API level as text, for example "30", taken at construction.
     */
    private String platformVersion = String.valueOf(android.os.Build.VERSION.SDK_INT);
    private String releaseVersion = android.os.Build.VERSION.RELEASE;
    private String deviceID;
    private String deviceType = android.os.Build.MODEL;
    /**
     * Read once at construction, for example "en_US", so a later change of the default locale is
     * not seen by this object.
     */
    private String locale = java.util.Locale.getDefault().toString();
    private String connectionType;
    /**
     * These three flags start as false and have no setters, so they always report false.
     */
    private Boolean push = false;
    private Boolean jailBroken = false;
    private Boolean locationServices = false;
    private String tzOffset;
    private String distributionType;
    private String longitude;
    private String latitude;
    /**
     * Starts as the default account name defined in Skill.
     */
    private String currentAccount = Skill.DEFAULT_ACCOUNT_NAME;
    private String currentSkill;
    /**
     * The two hash strings describe the localized texts and branding the app already holds; they
     * are null until set.
     */
    private String localizedHashStr;
    private String brandingHashStr;
    private boolean accessibilityActive;

    public String getAppID() { return appID; }
    public void setAppID(String id) { this.appID = id; }
    public String getSdkVersion() { return sdkVersion; }
    public String getPlatform() { return platform; }
    public void setPlatform(String platform) { this.platform = platform; }
    public String getPlatformVersion() { return platformVersion; }
    public String getReleaseVersion() { return releaseVersion; }
    public String getDeviceID() { return deviceID; }
    public void setDeviceID(String id) { this.deviceID = id; }
    public String getDeviceType() { return deviceType; }
    public String getLocale() { return locale; }
    public String getConnectionType() { return connectionType; }
    public Boolean getPush() { return push; }
    public Boolean getJailBroken() { return jailBroken; }
    public Boolean getLocationServices() { return locationServices; }
    public String getTzOffset() { return tzOffset; }
    public void setTzOffset(String offset) { this.tzOffset = offset; }
    public String getDistributionType() { return distributionType; }
    public String getLongitude() { return longitude; }
    public String getLatitude() { return latitude; }
    public String getCurrentAccount() { return currentAccount; }
    public void setCurrentAccount(String account) { this.currentAccount = account; }
    public String getCurrentSkill() { return currentSkill; }
    public void setCurrentSkill(String skill) { this.currentSkill = skill; }
    /**
     * Returns the same field as getCurrentSkill.
     */
    public String getSkillId() { return currentSkill; }
    public String getLocalizedHashStr() { return localizedHashStr; }
    public void setLocalizedHashStr(String hash) { this.localizedHashStr = hash; }
    public String getBrandingHashStr() { return brandingHashStr; }
    public void setBrandingHashStr(String hash) { this.brandingHashStr = hash; }
    public boolean isAccessibilityActive() { return accessibilityActive; }
    public void setAccessibilityActive(boolean active) { this.accessibilityActive = active; }
}
