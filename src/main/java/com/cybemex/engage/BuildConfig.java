package com.cybemex.engage;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cybemex.engage";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "1.12.0";
  // Fields from build type: release
  public static final String apiUrl = "https://localhost:8444/api";
  public static final int appIndexUpdateMinutes = 20160;
  public static final int defaultPollingInterval = 259200;
  public static final int initialPollingDelay = 604800;
  public static final int minimumPollingInterval = 86400;
  public static final int staleRegistrationDays = 30;
  public static final int throttlingEndHour = 20;
  public static final int throttlingStartHour = 8;
}
