package com.tapsdk.tapad.internal.cache;

public interface KeyValueCache {
  /** The stored value, "" when there is none. */
  String getString(String key);

  void putString(String key, String value);

  void remove(String key);
}
