package kr.galrirel.viewer;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "kr.galrirel.viewer";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 10100;
  public static final String VERSION_NAME = "iv_1.1.0";
}
