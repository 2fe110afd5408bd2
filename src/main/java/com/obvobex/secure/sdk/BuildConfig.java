package com.obvobex.secure.sdk;

public final class BuildConfig {

public static final String LIBRARY_PACKAGE_NAME = "com.obvobex.secure.sdk";

public static final boolean DEBUG = false;


public static final String BUILD_TYPE = "release"; public static final String FLAVOR = "storeProtection"; public static final String FLAVOR_protection = "protection";

public static final String FLAVOR_environment = "store";

public static final String MIB_SECURE_ENV = "store";

public static final String MIB_SECURE_PROTECTED = "-protected";

}
