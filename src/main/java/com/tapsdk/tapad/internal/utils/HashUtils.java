package com.tapsdk.tapad.internal.utils;

import com.tapsdk.tapad.internal.logging.core.util.Md5Util;

import java.nio.charset.StandardCharsets;

public class HashUtils {
  /** The MD5 of the text's UTF-8 bytes, in hex. */
  public static String hash(String text) {
    return Md5Util.md5Hex(text.getBytes(StandardCharsets.UTF_8));
  }
}
