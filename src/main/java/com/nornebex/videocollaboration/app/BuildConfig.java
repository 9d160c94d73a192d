package com.nornebex.videocollaboration.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.xactware.onexperience";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "onexperience";
  public static final int VERSION_CODE = 196;
  public static final String VERSION_NAME = "3.3.0 (196)";
}
