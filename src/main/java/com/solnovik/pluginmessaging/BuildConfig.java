package com.solnovik.pluginmessaging;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.solnovik.pluginmessaging";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_NUMBER = "1.0.553";
}
