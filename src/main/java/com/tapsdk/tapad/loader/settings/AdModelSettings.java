package com.tapsdk.tapad.loader.settings;

import android.content.Context;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdManager;

/**
 * The host app's personalised-ads choice, kept in its "tapad_settings" preferences under
 * "ad_model_<mediaId>": 1 (the default) turns personalised ads on.
 */
public class AdModelSettings {
  public static int getAdModel(TapAdConfig config) {
    return TapAdManager.get().appContext.getSharedPreferences("tapad_settings", Context.MODE_PRIVATE)
        .getInt("ad_model_" + config.mMediaId, 1);
  }
}
