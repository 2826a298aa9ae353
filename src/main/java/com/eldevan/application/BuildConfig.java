package com.eldevan.application;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.eldevan.application";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final int VERSION_CODE = 20240507;
    public static final String VERSION_NAME = "3.0.5";
}
