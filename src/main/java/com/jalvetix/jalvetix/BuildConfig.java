package com.jalvetix.jalvetix;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalvetix.jalvetix";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "jalvetix";
  public static final int VERSION_CODE = 7112;
  public static final String VERSION_NAME = "7.1.12";
  public static final boolean IS_PLANEO = false;
}
