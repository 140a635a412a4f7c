package io.tm.kpop.stream;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.tm.kpop.stream";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 21070200;
  public static final String VERSION_NAME = "1.1.3";
  public static final String TOPTUBE_API_KEY = "YOUR_API_KEY";
}
