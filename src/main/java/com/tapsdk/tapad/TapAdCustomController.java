package com.tapsdk.tapad;

/**
 * What the host app lets the library read. The host overrides the answers it wants to change.
 */
public class TapAdCustomController {
  public boolean isCanUseLocation() {
    return true;
  }

  /** The location to use when the library may not read the device's own. */
  public TapAdLocation getTapAdLocation() {
    return null;
  }

  public boolean isCanUsePhoneState() {
    return true;
  }

  /** An IMEI the host supplies itself; "" for none. */
  public String getDevImei() {
    return "";
  }

  /** Whether the installed apps list may be read and sent. */
  public boolean alist() {
    return true;
  }

  /** An OAID the host supplies itself; "" lets the library read the device's. */
  public String getDevOaid() {
    return "";
  }
}
