package com.tellelor.wanderfulapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tellelor.SamplerUS";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "SamplerUS";
  public static final int VERSION_CODE = 202002180;
  public static final String VERSION_NAME = "4.1";
  public static final String ANDROID_APP_ID = "${applicationId}";
  public static final int ENABLE_EXTERNAL_LINKS = 1;
}
