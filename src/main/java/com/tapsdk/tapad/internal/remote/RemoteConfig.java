package com.tapsdk.tapad.internal.remote;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Values the server sends to switch features. Nothing fetches them yet, so defaults answer. */
public class RemoteConfig {
  private static final RemoteConfig instance = new RemoteConfig();
  private final Map<String, Object> values = new ConcurrentHashMap<>();

  public static RemoteConfig getInstance() {
    return instance;
  }

  public <T> T getValue(String key, Class<T> type, T defaultValue) {
    Object value = values.get(key);
    return type.isInstance(value) ? type.cast(value) : defaultValue;
  }
}
