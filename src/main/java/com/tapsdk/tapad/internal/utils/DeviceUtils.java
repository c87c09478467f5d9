/*
 * Reads values that describe the app and the device. Methods that take a Context use it.
 * getDeviceName, getPhysicalMemory and isSandboxEnvironment instead read TapAdManager's
 * appContext, so they work only after TapAdManager.init. Every string-returning method except
 * getLanguage and getCountry maps null to "" through text.
 */
package com.tapsdk.tapad.internal.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdManager;

import java.io.File;
import java.util.Locale;

/** What the requests tell about the app and the device. Strings are never null. */
public class DeviceUtils {
  public static String getPackageName(Context context) {
    return context.getPackageName();
  }

  public static String getVersionName(Context context) {
    try {
      // versionName can be null when the manifest sets none, so text maps it to "".
      return text(context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0).versionName);
    } catch (PackageManager.NameNotFoundException e) {
      return "";
    }
  }

  public static String getOsVersion() {
    return text(Build.VERSION.RELEASE);
  }

  public static String getDeviceModel() {
    return text(Build.MODEL);
  }

  public static String getDeviceBrand() {
    return text(Build.BRAND);
  }

  /** Width and height in pixels. */
  public static int[] getScreenSize(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // DisplayMetrics follows the current orientation, so width and height swap when the device
    // rotates.
    return new int[] {metrics.widthPixels, metrics.heightPixels};
  }

  /** The IMEI, or "" without the phone state permission. */
  @SuppressWarnings("deprecation")
  public static String getImei(Context context) {
    // Checks the permission for this process's own pid and uid.
    if (context.checkPermission(Manifest.permission.READ_PHONE_STATE, Process.myPid(),
        Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
      return "";
    }
    try {
      TelephonyManager telephony =
          (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      // API 26 added getImei. Older releases only have getDeviceId.
      return text(Build.VERSION.SDK_INT >= 26 ? telephony.getImei() : telephony.getDeviceId());
    } catch (RuntimeException e) {
      return "";
    }
  }

  public static String getAndroidId(Context context, TapAdConfig config) {
    return text(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
  }

  public static String getLanguage() {
    // Locale codes: the language is lowercase, such as "en", and the country may be "" when the
    // locale has none.
    return Locale.getDefault().getLanguage();
  }

  public static String getCountry() {
    return Locale.getDefault().getCountry();
  }

  /** The name the user gave the device, else its model. */
  public static String getDeviceName() {
    String name = Settings.Global.getString(TapAdManager.get().appContext.getContentResolver(),
        "device_name");
    // The "device_name" setting is null when unset, and then the model is used.
    return name == null ? getDeviceModel() : name;
  }

  /** Total RAM in bytes. */
  public static long getPhysicalMemory() {
    ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
    ((ActivityManager) TapAdManager.get().appContext.getSystemService(Context.ACTIVITY_SERVICE))
        .getMemoryInfo(info);
    // Total RAM as the system reports it, not the free amount.
    return info.totalMem;
  }

  public static boolean isPad(Context context) {
    // The large and xlarge screen size classes both count as a pad.
    return (context.getResources().getConfiguration().screenLayout
        & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  /**
   * True when the app does not run in its own data folder, as under an app-cloning sandbox that
   * hosts it inside another app's.
   */
  public static boolean isSandboxEnvironment() {
    Context context = TapAdManager.get().appContext;
    // The app runs in its own folder when the data folder's last path segment contains the package
    // name, as in a folder named after the package. A name without it returns true.
    return !new File(context.getApplicationInfo().dataDir).getName()
        .contains(context.getPackageName());
  }

  private static String text(String value) {
    return value == null ? "" : value;
  }
}
