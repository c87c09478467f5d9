/*
 * Gson fields for an APK's details page, with annotations mapping the service's snake_case keys;
 * size has no annotation and takes its key from the field name.
 */
package com.tapsdk.tapad.model.entities;

import com.google.gson.annotations.SerializedName;

/** What an APK's details page needs. */
public class ApkInfoDetails {
  @SerializedName("package_name")
  public String packageName;
  @SerializedName("version_name")
  public String versionName;
  public long size;
  @SerializedName("download_url")
  public String downloadUrl;
}
