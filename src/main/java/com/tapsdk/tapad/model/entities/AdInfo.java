package com.tapsdk.tapad.model.entities;

import java.util.ArrayList;
import java.util.List;

/** One ad as the host app shows it, made from a BidAd of the bid response. */
public class AdInfo {
  public String trackId;
  public MaterialInfo materialInfo;
  public TrackBackData trackBackData;
  /** The cached video's file path, "" when none is cached. */
  public String cachedVideoUri = "";

  public AdInfo(BidAd ad, TrackBackData trackBackData) {
    this.trackId = ad.getTrackId();
    this.trackBackData = trackBackData;
    if (ad.hasMaterial()) {
      materialInfo = new MaterialInfo();
      materialInfo.materialType = ad.getMaterial().getMaterialType();
      for (Video video : ad.getMaterial().getVideosList()) {
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.videoUrl = video.getVideoUrl();
        materialInfo.videoInfoList.add(videoInfo);
      }
    }
  }

  public static class MaterialInfo {
    public int materialType;
    public List<VideoInfo> videoInfoList = new ArrayList<>();
  }

  public static class VideoInfo {
    public String videoUrl;
  }
}
