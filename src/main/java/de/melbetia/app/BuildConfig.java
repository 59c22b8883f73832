package de.melbetia.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.melbetia.regiokick";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "regiokick";
  public static final int VERSION_CODE = 226;
  public static final String VERSION_NAME = "2.0.5";
}
