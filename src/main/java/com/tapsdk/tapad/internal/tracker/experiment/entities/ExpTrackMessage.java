package com.tapsdk.tapad.internal.tracker.experiment.entities;

import com.tapsdk.tapad.internal.logging.core.LogConfig;

import java.util.Map;

/** One event log: its contents, the common params, and when it was made (seconds). */
public class ExpTrackMessage {
  public final LogConfig tdsTrackerConfig;
  public final Map<String, String> logContentsMap;
  public final long createTime;
  public final Map<String, String> logCommonParams;

  public ExpTrackMessage(LogConfig tdsTrackerConfig, Map<String, String> logContentsMap,
      long createTime, Map<String, String> logCommonParams) {
    this.tdsTrackerConfig = tdsTrackerConfig;
    this.logContentsMap = logContentsMap;
    this.createTime = createTime;
    this.logCommonParams = logCommonParams;
  }
}
