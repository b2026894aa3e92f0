package com.zalvazo.torpedo_wireless_remote;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalvazo.torpedo_wireless_remote";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "release_";
  public static final int VERSION_CODE = 1305;
  public static final String VERSION_NAME = "1.4.10";
}
