package com.cyvoria.eReader;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.she.eReader.eink";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "hami";
    public static final int VERSION_CODE = 6112;
    public static final String VERSION_NAME = "6.1.1.";
    public static final String STORE_TYPE = "google";
}
