package com.tapsdk.tapad;

import java.util.UUID;

public class AdRequest {
  public int spaceId;
  public String query = "";
  /** A fresh id for each request. */
  public String requestId = UUID.randomUUID().toString();
}
