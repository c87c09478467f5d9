package com.tapsdk.tapad.loader;

import android.content.Context;

import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.task.oaid.OaidClient;
import com.tapsdk.tapad.task.oaid.OaidResult;

/** Reads the device's OAID once through OaidClient and keeps it. */
public class OaidManager {
  private static final OaidManager instance = new OaidManager();
  private final OaidClient client = new OaidClient();
  private String oaid;

  public static OaidManager getInstance() {
    return instance;
  }

  /** The device's OAID, or "" when the client reports a non-zero code. Blocks on first call. */
  public synchronized String getOaid() {
    if (oaid == null) {
      final Context context = TapAdManager.get().appContext;
      final String[] fetched = {""};
      client.initOaid(new OaidClient.OaidInitListener() {
        @Override public void onInitFinished(OaidResult result) {
          if (result.getCode() == 0) {
            client.fetchOaid(new OaidClient.OaidFetchListener() {
              @Override public void onOaidFetched(OaidResult result, String value) {
                if (result.getCode() == 0) {
                  fetched[0] = value;
                }
              }
            }, context);
          }
        }
      }, context);
      oaid = fetched[0];
    }
    return oaid;
  }
}
