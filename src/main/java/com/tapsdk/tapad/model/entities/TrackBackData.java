package com.tapsdk.tapad.model.entities;

/** What the bid response gives to track an ad back to its request and ad space. */
public class TrackBackData {
  public String id;
  public String info;
  public int spaceId;

  public TrackBackData(String id, String info, int spaceId) {
    this.id = id;
    this.info = info;
    this.spaceId = spaceId;
  }
}
