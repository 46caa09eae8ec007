package ar.com.oblalio;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ar.com.oblalio";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flixer";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "0.13.2";
  public static final boolean MODO_BOX = false;
}
