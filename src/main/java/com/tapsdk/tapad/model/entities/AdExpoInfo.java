package com.tapsdk.tapad.model.entities;

import com.google.gson.annotations.SerializedName;

/** Whether one ad may still be shown: expo status 1 means it may. */
public class AdExpoInfo {
  @SerializedName("track_id")
  public String trackId;
  @SerializedName("expo_status")
  public int expoStatus;
}
