package com.altarex.mod;

public final class BuildConfig {
  public static final String APPLICATION_ID = "io.github.example_user.motorolatweak";

  public static final String BUILD_TYPE = "debug";

  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final int VERSION_CODE = 20;

  public static final String VERSION_NAME = "2.5.7";
}
