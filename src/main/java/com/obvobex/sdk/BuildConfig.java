package com.obvobex.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String LIBRARY_PACKAGE_NAME = "com.obvobex.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "_FOR_CUSTOMERS_StoreProtection_INCLUDE_INBLUE_DEPENDENCY_";
  public static final String FLAVOR_environment = "store";
  public static final String FLAVOR_visibility = "_FOR_CUSTOMERS_";
  public static final String FLAVOR_protection = "protection";
  public static final String FLAVOR_dependencies = "_INCLUDE_INBLUE_DEPENDENCY_";
  public static final String VERSION_NAME = "4.10.1-store";
}
