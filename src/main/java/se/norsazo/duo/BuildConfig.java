package se.norsazo.duo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "se.norsazo.duo";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 378;
  public static final String VERSION_NAME = "8.6.4";
  public static final String CMS_URL = "prod";
}
