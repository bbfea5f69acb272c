package com.syvatro.mypermissions;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.syvatro.mypermissions";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "worldwide";
  public static final int VERSION_CODE = 183;
  public static final String VERSION_NAME = "4.4.2.0";
}
