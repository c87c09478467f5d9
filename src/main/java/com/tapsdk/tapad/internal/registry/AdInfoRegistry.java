package com.tapsdk.tapad.internal.registry;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.BidAd;

import java.util.Map;
import java.util.WeakHashMap;

/** Keeps the BidAd that each loaded AdInfo was made from, while the AdInfo is in use. */
public class AdInfoRegistry {
  private static final Map<AdInfo, BidAd> registry = new WeakHashMap<>();

  public static synchronized void register(AdInfo adInfo, BidAd ad) {
    registry.put(adInfo, ad);
  }
}
