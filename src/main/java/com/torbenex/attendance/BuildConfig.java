package com.torbenex.attendance;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.torbenex.attendance";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 161;
  public static final String VERSION_NAME = "V1.6.1";
  public static final String APP_ID = "YOUR_APP_ID";
  public static final String APP_KEY = "YOUR_APP_KEY";
  public static final String BASE_URL = "https://api.example/";
}
