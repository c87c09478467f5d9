/*
 * Writes each change to disk with commit, which returns only after the write, so a later read sees
 * it.
 */
package com.tapsdk.tapad.internal.cache;

import android.content.Context;
import android.content.SharedPreferences;

/** A KeyValueCache in the app's "tapad_cache" preferences. */
public class KeyValueCacheImpl implements KeyValueCache {
  private final SharedPreferences preferences;

  public KeyValueCacheImpl(Context context) {
    preferences = context.getSharedPreferences("tapad_cache", Context.MODE_PRIVATE);
  }

  @Override public String getString(String key) {
    // A missing key reads as "" rather than null, so callers test isEmpty.
    return preferences.getString(key, "");
  }

  @Override public void putString(String key, String value) {
    preferences.edit().putString(key, value).commit();
  }

  @Override public void remove(String key) {
    preferences.edit().remove(key).commit();
  }
}
