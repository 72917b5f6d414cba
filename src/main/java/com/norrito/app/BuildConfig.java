package com.norrito.app;

public final class BuildConfig {
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.norrito.app";
  public static final boolean DEBUG = false;
  public static final String SOCIAL_ORIGIN = "https://social.example";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "0.2.1";
}
