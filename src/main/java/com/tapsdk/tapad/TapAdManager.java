package com.tapsdk.tapad;

import android.content.Context;

import com.tapsdk.tapad.internal.report.log.crash.CrashReporter;

/**
 * The library's start: the host app calls init once with its context and configuration.
 */
public class TapAdManager {
  private static final TapAdManager instance = new TapAdManager();

  public volatile Context appContext;
  public volatile TapAdConfig tapAdConfig;
  private boolean crashCaptureStarted = false;

  public static TapAdManager get() {
    return instance;
  }

  /**
   * Sets the context and configuration first, as LogUploader and CrashReporter read them when
   * first loaded, then starts crash capture. Crash capture starts once per process, so a second
   * init never installs the handler over itself.
   */
  public synchronized void init(Context context, TapAdConfig config) {
    appContext = context.getApplicationContext();
    tapAdConfig = config;
    if (!crashCaptureStarted) {
      crashCaptureStarted = true;
      CrashReporter.getInstance().init(config);
      CrashReporter.getInstance().uploadCachedCrashesAsync();
    }
  }
}
