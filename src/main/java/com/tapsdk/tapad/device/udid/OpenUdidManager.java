package com.tapsdk.tapad.device.udid;

/** The device's OpenUDID, null while none is known. */
public class OpenUdidManager {
  public static volatile String openUdid;
}
