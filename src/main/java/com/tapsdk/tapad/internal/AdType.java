package com.tapsdk.tapad.internal;

/** The kinds of ad space; each keeps its own caches. */
public enum AdType {
  RewardedAd,
  Banner,
  Splash
}
