package com.drabelia.aigreenscreen;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.drabelia.aigreenscreen";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "1.0.22";
  public static final String CONTENT_PROVIDER_AUTHORITY = "com.drabelia.aigreenscreen.stickercontentprovider";
}
