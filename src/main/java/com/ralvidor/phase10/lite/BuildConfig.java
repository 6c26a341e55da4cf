package com.ralvidor.phase10.lite;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralvidor.phase10.lite";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.5.8";
  public static final int VERSION_CODE = 1500000189;
}
