package de.torvatec.connected.lib.alexa_in_car;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final String LIBRARY_PACKAGE_NAME = "de.torvatec.connected.lib.alexa_in_car";

  public static final String BUILD_TYPE = "release";

  public static final String VERSION_NAME = "1.9.5-hotfix";

  public static final String GIT_HASH = "8549993";
}
