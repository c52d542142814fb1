package net.evledex.ultinavi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "net.evledex.ulticarnavi";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "car";
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "1.0.23.1";
  // Fields from build type: release
  public static final boolean IS_DEBUG = false;
}
