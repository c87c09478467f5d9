package com.tapsdk.tapad.internal.utils;

import android.net.Uri;

public class FileNameUtils {
  /** The URL's last path segment, without its query; "" when it has none. */
  public static String getFileNameFromUrl(String url) {
    String name = Uri.parse(url).getLastPathSegment();
    return name == null ? "" : name;
  }
}
