/*
 * Gson wrapper whose "details" key, named by the field itself, holds one APK's ApkInfoDetails.
 */
package com.tapsdk.tapad.model.entities;

public class ApkInfoData {
  public ApkInfoDetails details;
}
