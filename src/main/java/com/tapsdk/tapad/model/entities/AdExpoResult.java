/*
 * Gson shape of the ad service's answer that says, for each ad, whether it may still be shown; if
 * the key is absent, the list stays empty because Gson builds the object through its no-argument
 * constructor.
 */
package com.tapsdk.tapad.model.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AdExpoResult {
  @SerializedName("expo_info_list")
  public List<AdExpoInfo> expoInfoList = new ArrayList<>();
}
