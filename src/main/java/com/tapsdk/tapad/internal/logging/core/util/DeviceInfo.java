package com.tapsdk.tapad.internal.logging.core.util;

import android.os.Build;

import com.tapsdk.tapad.internal.utils.DeviceUtils;

/** The device fields of an event log. */
public class DeviceInfo {
  /** The build's display id. */
  public static String getDeviceVersion() {
    return Build.DISPLAY == null ? "" : Build.DISPLAY;
  }

  public static String getModel() {
    return DeviceUtils.getDeviceModel();
  }

  /** The CPU's preferred ABI. */
  public static String getCpu() {
    return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
  }

  public static String getOs() {
    return "Android";
  }

  public static String getSystemVersion() {
    return DeviceUtils.getOsVersion();
  }
}
