package com.tapsdk.tapad.model.entities;

import com.google.gson.annotations.SerializedName;

/** The ad service's answer to a user-action report. */
public class UserActionResult {
  @SerializedName("request_id")
  public String requestId;
  @SerializedName("action_count")
  public int actionCount;
}
