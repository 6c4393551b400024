package com.lzy.weathdeck;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.lzy.weathdeck";
  public static final String BUILD_TYPE = "xiaomiRelease";
  public static final int VERSION_CODE = 105;
  public static final String VERSION_NAME = "1.1.1";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final boolean XIAOMI_CHANNEL = true;
  public static final String REACT_NATIVE_RELEASE_LEVEL = "stable";
  public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
}
