/*
 * Build-time constants for the release target, the initial configuration URL, the version string,
 * keys and feature switches, read by the rest of the code.
 */
package com.ralnotor.troposphere;

public class Defines {
  public static final String BUILD_TARGET = "release";
  /**
   * Alias kept equal to BUILD_TARGET.
   */
  public static final String TARGET = BUILD_TARGET;
  public static final String INITIAL_URL = "http://live.cdn.example/grsf10/1.1/config/troposphere";
  public static final String TROPO_VERSION = "Troposphere/5 (8ba5ca34) grsf10/1.1.0 (173baf8c)";
  public static final String PARSE_CLIENT_KEY = "";
  public static final String PARSE_APPLICATION_ID = "";
  public static final byte[] DEV_TEST = new byte[]{};
  public static final byte[] RANDOM_SUB = new byte[]{};
  @SuppressWarnings("SpellCheckingInspection")
  public static final String MODULUS = "uknjkfj854qy692xw9ggqo5d96e1ksrzdpo7qpukrv7zdlpnnm22lb2vtmt6tv4vmdsapuj5h5m5u64kgqv0ca8amevjvhsb9sr1";

  /**
   * False here, so code that checks this flag takes the path without expansion files.
   */
  public static final boolean HAS_EXPANSION_FILES = false;
}
