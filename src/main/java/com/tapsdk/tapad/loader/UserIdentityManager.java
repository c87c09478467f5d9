package com.tapsdk.tapad.loader;

/**
 * The signed-in user's open id. The sign-in belongs to the host app and no sign-in service exists
 * here, so this holds none and the requests leave the user's open id out.
 */
public class UserIdentityManager {
  private static final UserIdentityManager instance = new UserIdentityManager();
  private volatile String openId;

  public static UserIdentityManager getInstance() {
    return instance;
  }

  public String getOpenId() {
    return openId;
  }
}
