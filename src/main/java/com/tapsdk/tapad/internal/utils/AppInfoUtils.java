/*
 * Reports the running app's signing certificate as an MD5 hex fingerprint. A missing certificate
 * list or a failed lookup both give "".
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tapsdk.tapad.internal.logging.core.util.Md5Util;

public class AppInfoUtils {
  /** The MD5 of the app's first signing certificate, "" when it has none. */
  @SuppressWarnings("deprecation")
  public static String getAppSignature(Context context) {
    try {
      PackageInfo info = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
      if (info.signatures == null || info.signatures.length == 0) {
        return "";
      }
      // Only the first certificate is hashed; any others are ignored.
      return Md5Util.md5Hex(info.signatures[0].toByteArray());
    } catch (PackageManager.NameNotFoundException e) {
      return "";
    }
  }
}
