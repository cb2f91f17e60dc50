package com.eltefen.h5.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.eltefen.h5.hbdc3d";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dichuang";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0.1239";
}
