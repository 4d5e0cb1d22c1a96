package io.didomi.sdk;

import java.util.concurrent.atomic.AtomicBoolean;

public final class BuildConfig {

  public static final AtomicBoolean IS_TESTING = new AtomicBoolean(false);

  @Deprecated
  public static final String APPLICATION_ID = "io.didomi.sdk";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "";
  public static final String SDK_URL = "https://sdk.privacy-center.org/";
  public static final String API_URL = "https://mobile-1330.api.privacy-center.org/";

  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.33.0";

  public static final String LIBRARY_PACKAGE_NAME = "io.didomi.sdk";
  public static final String LIBRARY_VERSION_NAME = "1.33.0";
}
