package com.tapsdk.tapad;

/**
 * The host app's configuration. mMediaKey is the signing secret; from index 32 on it also keys the
 * material cache, so it must be longer than 32 characters.
 */
public class TapAdConfig {
  public long mMediaId;
  public String mMediaVersion = "";
  public String mMediaKey = "";
  public String gameChannel = "";
  public String aggregationChannel = "";
  public String mTapClientId = "";
  public TapAdCustomController mCustomController;
}
