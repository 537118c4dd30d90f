package ru.telrolio.asb;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.telrolio.asb";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20241014;
  public static final String VERSION_NAME = "1.1.13";
}
