package com.obvifen;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.obvifen";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "2.7.3";
  public static final boolean ENABLE_STATS = false;
  public static final boolean ENABLE_CRASH_REPORT = true;
  public static final boolean ENABLE_DEBUG_SERVER = false;
  public static final boolean ENABLE_ANALYTICS = true;
}
