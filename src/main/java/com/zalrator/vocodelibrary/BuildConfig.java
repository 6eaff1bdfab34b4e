package com.zalrator.vocodelibrary;

/**
 * This class was automatically generated to contain build time configuration settings.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String  BUILD_TYPE = "release";
    public static final String  FLAVOR = "googleAdFunny";
    public static final String  PACKAGE_NAME = "com.zalrator.changer.funny";
    public static final int     VERSION_CODE = 208;
    public static final String  VERSION_NAME = "2.0.8";
    public static final String  FLAVOR_market = "google";
    public static final String  FLAVOR_type = "funny";
    public static final String  FLAVOR_version = "ad";
}
