package sr.pago.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "sr.pago.sdk";
  @Deprecated
  public static final String APPLICATION_ID = "sr.pago.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "app";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0";
}
