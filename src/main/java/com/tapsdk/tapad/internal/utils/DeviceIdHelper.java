/*
 * Gives one random UUID per install. The first call loads "device_id" from preferences, or creates
 * and stores one; later calls return the field.
 */
package com.tapsdk.tapad.internal.utils;

import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.internal.cache.KeyValueCache;
import com.tapsdk.tapad.internal.cache.KeyValueCacheImpl;

import java.util.UUID;

/** A random device id, made once and kept in the app's preferences. */
public enum DeviceIdHelper {
  INSTANCE;

  private String deviceId;

  /**
   * Synchronized so two first calls cannot make and store two different ids.
   */
  public synchronized String getDeviceId() {
    if (deviceId == null) {
      // Needs TapAdManager.init to have set appContext first.
      KeyValueCache cache = new KeyValueCacheImpl(TapAdManager.get().appContext);
      deviceId = cache.getString("device_id");
      if (deviceId.isEmpty()) {
        deviceId = UUID.randomUUID().toString();
        cache.putString("device_id", deviceId);
      }
    }
    return deviceId;
  }
}
