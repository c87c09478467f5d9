/*
 * Holds the settings for event logs: upload destination, signing keys, SDK version, and facts
 * about the app and device. The setters fill one shared instance. build(context) then reads the
 * device facts at that moment and returns that same instance, so settings changed after build also
 * change the returned config. LogConfig is built once the library has a context.
 */
package com.tapsdk.tapad.internal.logging.core;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.tapsdk.tapad.internal.utils.DeviceUtils;
import com.tapsdk.tapad.internal.utils.NetworkTypeUtils;

/** Where event logs go, how they are signed, and what they say of the app and the device. */
public class LogConfig {
  public int appId;
  public String accessKeyId;
  public String accessKeySecret;
  public String host;
  public String project;
  public String logStore;
  public String topic = "";
  public String sdkVersionName;
  public int sdkVersionCode;
  public String appPackageName;
  public String appVersion;
  /** Total RAM in bytes, as text. */
  public String ram;
  /** Total internal storage in bytes, as text. */
  public String rom;
  public String networkType;
  /** The mobile operator's name. */
  public String mobileType;

  public static class LogConfigBuilder {
    /**
     * One instance per builder; build returns this object rather than a copy.
     */
    private final LogConfig config = new LogConfig();

    public LogConfigBuilder setAppId(int appId) {
      config.appId = appId;
      return this;
    }

    public LogConfigBuilder setAccessKeyId(String accessKeyId) {
      config.accessKeyId = accessKeyId;
      return this;
    }

    public LogConfigBuilder setAccessKeySecret(String accessKeySecret) {
      config.accessKeySecret = accessKeySecret;
      return this;
    }

    public LogConfigBuilder setHost(String host) {
      config.host = host;
      return this;
    }

    public LogConfigBuilder setProject(String project) {
      config.project = project;
      return this;
    }

    public LogConfigBuilder setLogStore(String logStore) {
      config.logStore = logStore;
      return this;
    }

    public LogConfigBuilder setSdkVersionName(String sdkVersionName) {
      config.sdkVersionName = sdkVersionName;
      return this;
    }

    public LogConfigBuilder setSdkVersionCode(int sdkVersionCode) {
      config.sdkVersionCode = sdkVersionCode;
      return this;
    }

    /** Fills in the app's package and version, memory, storage, network type and operator. */
    public LogConfig build(Context context) {
      config.appPackageName = DeviceUtils.getPackageName(context);
      config.appVersion = DeviceUtils.getVersionName(context);
      // getPhysicalMemory reads TapAdManager's appContext rather than the context passed here, so
      // TapAdManager.init must run before build.
      config.ram = String.valueOf(DeviceUtils.getPhysicalMemory());
      StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
      // Total size of the data partition in bytes, not the free space.
      config.rom = String.valueOf(stat.getTotalBytes());
      // The bid request's numeric network code as text, "0" to "7".
      config.networkType = NetworkTypeUtils.getNetworkType(context);
      String operator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
          .getNetworkOperatorName();
      // A null operator name is stored as "" so the log field is never null.
      config.mobileType = operator == null ? "" : operator;
      return config;
    }
  }
}
