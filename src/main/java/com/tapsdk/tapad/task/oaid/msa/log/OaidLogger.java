/*
 * Routes OaidClient's three log levels to TapADLogger; debug and info both go to d, so only error
 * stands apart in the output.
 */
package com.tapsdk.tapad.task.oaid.msa.log;

import com.tapsdk.tapad.internal.utils.TapADLogger;

/** OaidClient's log, written through the library's logger. */
public class OaidLogger {
  public static void debug(String message) {
    TapADLogger.d(message);
  }

  public static void info(String message) {
    TapADLogger.d(message);
  }

  public static void error(String message) {
    TapADLogger.e(message);
  }
}
