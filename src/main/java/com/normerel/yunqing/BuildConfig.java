package com.normerel.yunqing;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.normerel.yunqing";
  public static final int VERSION_CODE = 119;
  public static final String VERSION_NAME = "1.4.2";
}
