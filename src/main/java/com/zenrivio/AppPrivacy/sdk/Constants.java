package com.zenrivio.AppPrivacy.sdk;

public class Constants {
    /**
     * Scan type definitions for app privacy
     */
    public static final int PRIVACY_SCAN_TYPE_ODS = 1;  //On demand scan
    /**
     * Scan types are distinct bits (1, 2, 4).
     */
    public static final int PRIVACY_SCAN_TYPE_OSS = 2;  //Scheduled scan
    public static final int PRIVACY_SCAN_TYPE_OAS = 4;  //Real-time scan


    /**
     * Rating definitions for app privacy
     */
    public static final int PRIVACY_RATING_HIGH = 0x01;
    public static final int PRIVACY_RATING_MEDIUM = 0x02;
    public static final int PRIVACY_RATING_LOW = 0x04;
    public static final int PRIVACY_RATING_GOOD = 0x08;
    /**
     * Mask of HIGH|MEDIUM|LOW|GOOD: 1+2+4+8 = 0x0f.
     */
    public static final int PRIVACY_RATING_ANALYZED = 0x0f;
    /**
     * ANALYZED plus UNKNOWN: 0x0f|0x10 = 0x1f.
     */
    public static final int PRIVACY_RATING_ALL = 0x1f;
    public static final int PRIVACY_RATING_UNKNOWN = 0x10;


    /**
     * Risk level definitions for app privacy
     */
    public static final int PRIVACY_RISK_LEVEL_UNKNOWN = 0;
    /**
     * Risk levels are ordered values 0..4, not bit flags like the ratings.
     */
    public static final int PRIVACY_RISK_LEVEL_GOOD = 1;
    public static final int PRIVACY_RISK_LEVEL_LOW = 2;
    public static final int PRIVACY_RISK_LEVEL_MEDIUM = 3;
    public static final int PRIVACY_RISK_LEVEL_HIGH = 4;


    /**
     * Scan interval definitions for app privacy scheduled scan
     */
    public static final int PRIVACY_OSS_INTERVAL_NEVER = 0;
    public static final int PRIVACY_OSS_INTERVAL_DAILY = 1;
    /**
     * These are the only interval values PrivacyOssConfig.isValidInterval accepts.
     */
    public static final int PRIVACY_OSS_INTERVAL_WEEKLY = 2;
}
