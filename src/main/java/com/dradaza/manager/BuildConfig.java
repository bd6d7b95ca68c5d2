package com.dradaza.manager;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dradaza.manager";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.0.06.11.2021";
  public static final int VERSION_CODE = 266;
}
