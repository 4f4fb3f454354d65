package com.telmerio.fxglobal;

/**
 * Automatic BuildConfig
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.telmerio.fxglobal";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.0.1";
    public static final int VERSION_CODE = 222386;
}
