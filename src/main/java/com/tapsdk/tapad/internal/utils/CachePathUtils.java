package com.tapsdk.tapad.internal.utils;

import com.tapsdk.tapad.TapAdManager;

import java.io.File;

public class CachePathUtils {
  /** The folder that keeps the file of this URL: one folder per URL in the app's cache. */
  public static String getCacheFolderPath(String url) {
    return TapAdManager.get().appContext.getCacheDir() + File.separator + "tapad"
        + File.separator + "video" + File.separator + HashUtils.hash(url);
  }
}
