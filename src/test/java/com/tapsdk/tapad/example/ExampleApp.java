/*
 * Runnable walk-through of the library as a host app uses it. It starts RemoteHosts and the
 * library with a custom controller, then runs each job once in order, printing what the services
 * saw or returned. Later steps reuse earlier ones: the rewarded fetch fills the cache that the
 * cache-first load, the id listing, the removal and the video caching rely on. The crash at the
 * end is found by polling the log service's last record.
 */
package com.tapsdk.tapad.example;

import static com.tapsdk.tapad.TestSupport.await;

import android.app.Application;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.TapAdLocation;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.UserAction;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.report.log.LogUploader;
import com.tapsdk.tapad.loader.AdLoader;
import com.tapsdk.tapad.loader.AdMaterialLoader;
import com.tapsdk.tapad.loader.UserActionReporter;
import com.tapsdk.tapad.loader.VideoCacher;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ApkInfoDetails;
import com.tapsdk.tapad.model.entities.BidRequest;
import com.tapsdk.tapad.model.entities.UserActionResult;
import com.tapsdk.tapad.task.oaid.OaidClient;
import com.tapsdk.tapad.task.oaid.OaidResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.RemoteHosts;

/**
 * The host app's part: starts the stand-ins, starts the library, then calls each job once and
 * prints what came back. Run it with: mvn -B test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
  /**
   * Set as the log service's key before the library starts, so signed uploads from this run are
   * accepted.
   */
  static final String MEDIA_KEY = "f3a1c9e07b2d4c55a8e6d1f09b7c3a42-material-key";

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    RemoteHosts.start();
    RemoteHosts.logService.mediaKey = MEDIA_KEY;
    // Installed before TapAdManager.init, as a host app's own handler would be, and prints
    // whatever exception reaches it.
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      @Override public void uncaughtException(Thread thread, Throwable e) {
        System.out.println("host app's own crash handler got: " + e);
      }
    });

    TapAdConfig config = new TapAdConfig();
    config.mMediaId = 1001;
    config.mMediaVersion = "2";
    config.mMediaKey = MEDIA_KEY;
    config.gameChannel = "example-channel";
    // Location use is turned off while a location is still supplied; the geo printed from the bid
    // shows what the request carried.
    config.mCustomController = new TapAdCustomController() {
      @Override public boolean isCanUseLocation() {
        return false;
      }

      @Override public TapAdLocation getTapAdLocation() {
        TapAdLocation location = new TapAdLocation();
        location.latitude = 31.23;
        location.longitude = 121.47;
        return location;
      }
    };
    TapAdManager.get().init(app, config);

    // The same client is initialised and then fetched from; the printed codes follow OaidResult's
    // 0-for-success rule.
    final OaidClient oaidClient = new OaidClient();
    oaidClient.initOaid(new OaidClient.OaidInitListener() {
      @Override public void onInitFinished(OaidResult result) {
        System.out.println("OAID init: code " + result.getCode() + " " + result.getMessage());
      }
    }, app);
    oaidClient.fetchOaid(new OaidClient.OaidFetchListener() {
      @Override public void onOaidFetched(OaidResult result, String oaid) {
        System.out.println("OAID fetch: code " + result.getCode() + ", OAID " + oaid);
      }
    }, app);

    AdLoader loader = new AdLoader(app);
    AdRequest request = new AdRequest();
    request.spaceId = 7;
    System.out.println("load ads: " + trackIds(await(loader.loadAds(request, config))));
    // Index 0 assumes this load sent the service's first bid in the process.
    BidRequest seen = RemoteHosts.adService.bidRequests.get(0);
    System.out.println("  the ad service saw media " + seen.getMediaInfo().getMediaId() + ", space "
        + seen.getAdSpaceInfo().getSpaceId() + ", OAID " + seen.getDeviceInfo().getDeviceIds().getOaid()
        + ", geo " + seen.getDeviceInfo().getGeo().getLatitude() + ","
        + seen.getDeviceInfo().getGeo().getLongitude());

    AdRequest rewarded = new AdRequest();
    rewarded.spaceId = 7;
    List<AdInfo> fetched = await(loader.fetchAds(rewarded, config, AdType.RewardedAd));
    System.out.println("fetch and cache ads: " + trackIds(fetched));
    AdRequest banner = new AdRequest();
    banner.spaceId = 8;
    // Runs right after fetchAds, so the throttle is expected to make it yield false without a bid.
    System.out.println("prefetch (within 3 s of the fetch): "
        + await(loader.prefetchAds(banner, config, AdType.Banner)));
    // Moving the last request time back lifts the throttle, so the next prefetch bids and fills
    // the banner cache.
    loader.lastRequestTime = -1;
    System.out.println("prefetch: " + await(loader.prefetchAds(banner, config, AdType.Banner))
        + ", cached " + loader.getCachedIds(banner, config, AdType.Banner));
    // The bid count before and after shows whether the cache-first load was served from the
    // rewarded cache filled above.
    int bids = RemoteHosts.adService.bidRequests.size();
    System.out.println("cache-first load: "
        + trackIds(await(loader.loadAdsCacheFirst(rewarded, config, AdType.RewardedAd)))
        + " (new bid requests: " + (RemoteHosts.adService.bidRequests.size() - bids) + ")");
    System.out.println("cached track ids: " + loader.getCachedIds(rewarded, config, AdType.RewardedAd));
    // Removes only the id from the cache; the AdInfo itself is still used below to cache its
    // video.
    loader.removeTrackId(fetched.get(0).trackId, rewarded, config, AdType.RewardedAd);
    System.out.println("after removing " + fetched.get(0).trackId + ": "
        + loader.getCachedIds(rewarded, config, AdType.RewardedAd));

    AdInfo cached = await(new VideoCacher().cacheVideo(fetched.get(0)));
    System.out.println("cache video: " + cached.cachedVideoUri + " ("
        + new File(cached.cachedVideoUri).length() + " bytes)");

    ApkInfoDetails details = await(new AdMaterialLoader().fetchApkInfo("42"));
    System.out.println("APK details for 42: " + details.packageName + " " + details.versionName
        + ", " + details.size + " bytes from " + details.downloadUrl);

    UserAction install = new UserAction();
    install.actionType = 1;
    install.actionTime = System.currentTimeMillis();
    UserAction purchase = new UserAction();
    purchase.actionType = 2;
    purchase.actionTime = System.currentTimeMillis();
    purchase.amount = 600;
    purchase.winStatus = 1;
    // Both actions go in one call, and the result's actionCount says how many the service took.
    UserActionResult reported = await(new UserActionReporter()
        .reportUserActions(new UserAction[] {install, purchase}, config));
    System.out.println("report user actions: the service took " + reported.actionCount
        + " for request " + reported.requestId);

    HashMap<String, String> event = new HashMap<>();
    event.put("event", "example_opened");
    // upload returns whether the log service accepted the event, and lastRecord then shows the
    // event it stored.
    System.out.println("upload event log: " + LogUploader.getInstance().upload(event)
        + ", the log service keeps " + lastRecord().get("event"));

    // The same crash folder path that TestSupport uses, read only to count the files left after
    // the upload.
    File crashDir = new File(app.getExternalCacheDir(), "tapad" + File.separator + "crashlog");
    Thread crashing = new Thread(new Runnable() {
      @Override public void run() {
        // A null context makes the AdLoader constructor throw on this thread, giving the crash
        // reporter a real crash in library code.
        new AdLoader(null);
      }
    });
    crashing.start();
    crashing.join();
    // Polls up to 400 × 10 ms, about 4 s, until the latest record carries sdk_crash.
    for (int i = 0; i < 400 && !lastRecord().containsKey("sdk_crash"); i++) {
      Thread.sleep(10);
    }
    String crash = lastRecord().get("sdk_crash");
    // Prints only the first line of the crash text; a missing folder counts as no files left.
    System.out.println("crash uploaded: " + (crash == null ? "none" : crash.split("\n")[0])
        + "; crash files left: " + (crashDir.exists() ? crashDir.list().length : 0));
  }

  static Map<String, String> lastRecord() {
    List<Map<String, String>> records = RemoteHosts.logService.records;
    // Returns an empty map when nothing was recorded, so callers can use get or containsKey
    // without a null check.
    return records.isEmpty() ? new HashMap<String, String>() : records.get(records.size() - 1);
  }

  static List<String> trackIds(List<AdInfo> ads) {
    List<String> ids = new ArrayList<>();
    for (AdInfo ad : ads) {
      ids.add(ad.trackId);
    }
    return ids;
  }
}
