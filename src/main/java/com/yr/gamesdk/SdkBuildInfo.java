/*
 * Fixed build constants of the library: release build, debugging off, no flavor, plus its version
 * code and name.
 */
package com.yr.gamesdk;

public final class SdkBuildInfo {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.yr.gamesdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "2.2.2";
}
