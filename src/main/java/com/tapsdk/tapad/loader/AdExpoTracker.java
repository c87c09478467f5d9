/*
 * Builds a JSON body with the media id and the track ids, posts it to the ad service's expo query
 * path, and unwraps the data field of the JSON answer.
 */
package com.tapsdk.tapad.loader;

import com.tapsdk.tapad.NetworkManager;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.internal.network.ResponseBean;
import com.tapsdk.tapad.internal.network.type.TypeReference;
import com.tapsdk.tapad.model.entities.AdExpoResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

public class AdExpoTracker {
  /** Asks the ad service which of the track ids may still be shown; blocks until it answers. */
  public AdExpoResult queryExpoResult(TapAdConfig config, List<String> trackIds)
      throws JSONException {
    JSONObject json = new JSONObject();
    json.put("media_id", config.mMediaId);
    // The list becomes a JSON array, so an empty list sends [].
    json.put("track_ids", new JSONArray(trackIds));
    // blockingFirst runs the request on the calling thread, so this must not run on the main
    // thread. A non-2xx answer or an IO failure comes out of blockingFirst as an unchecked
    // exception.
    return NetworkManager.getInstance().getClient("TapAdSDK")
        .requestJson(new TypeReference<ResponseBean<AdExpoResult>>() {
        }, "/expo/query", new HashMap<String, String>(), new HashMap<String, String>(), json)
        .blockingFirst().data;
  }
}
