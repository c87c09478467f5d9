package com.tapsdk.tapad.loader;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdManager;

public class AdConfigManager {
  private static final AdConfigManager instance = new AdConfigManager();

  public static AdConfigManager getInstance() {
    return instance;
  }

  /** The configuration in force: the given one, else the one the library was started with. */
  public TapAdConfig getConfiguration(TapAdConfig config) {
    return config != null ? config : TapAdManager.get().tapAdConfig;
  }
}
