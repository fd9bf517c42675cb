/*
 * Holds facts about the user and the device: an app version fixed at construction, plus
 * identifiers, account details, phone number, locale and a partial-sync flag that can be changed.
 * Fields start as null, except locale, which takes the default locale, and partialSync, which
 * starts as false. No value is checked and nothing is synchronized, so each getter returns
 * whatever a caller last set.
 */
package com.renratro.android.util.userinfo;

import java.util.Locale;

/**
 * What the program knows of its user and device, sent with account and support calls.
 */
public class UserInfoStore
{
    /**
     * The only field that cannot change after construction.
     */
    private final String appVersion;
    private String deviceIdentifier;
    private String imei;
    private String wifiMacAddress;
    private String accountId;
    private String accountEmail;
    private String phoneNumber;
    /**
     * Read once when the store is made, so a later change of the system default is not seen here;
     * setLocale may also store null.
     */
    private Locale locale = Locale.getDefault();

    public UserInfoStore(String appVersion)
    {
        this.appVersion = appVersion;
    }

    public String getAppVersion()
    {
        return appVersion;
    }

    public String getDeviceIdentifier()
    {
        return deviceIdentifier;
    }

    public void setDeviceIdentifier(String deviceIdentifier)
    {
        this.deviceIdentifier = deviceIdentifier;
    }

    public void setImei(String imei)
    {
        this.imei = imei;
    }

    public String getWifiMacAddress()
    {
        return wifiMacAddress;
    }

    public void setWifiMacAddress(String wifiMacAddress)
    {
        this.wifiMacAddress = wifiMacAddress;
    }

    public String getAccountId()
    {
        return accountId;
    }

    public void setAccountId(String accountId)
    {
        this.accountId = accountId;
    }

    public String getAccountEmail()
    {
        return accountEmail;
    }

    public void setAccountEmail(String accountEmail)
    {
        this.accountEmail = accountEmail;
    }

    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    public Locale getLocale()
    {
        return locale;
    }

    public void setLocale(Locale locale)
    {
        this.locale = locale;
    }
    private boolean partialSync;

    /** The user's settings are sent in part only (the device is not fully registered). */
    public void setPartialSync(boolean partialSync)
    {
        this.partialSync = partialSync;
    }
}
