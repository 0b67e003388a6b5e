package kz.dalrito.store;

/**
 * Build-time constants.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "kz.dalrito.store";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.1.1";
  public static final String API_BASE_URL = "https://api.store.example/api/v1/";
}
