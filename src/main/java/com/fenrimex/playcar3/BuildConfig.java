package com.fenrimex.playcar3;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.fenrimex.playcar3";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 212661615;
  public static final String VERSION_NAME = "4.8.6";
}
