/*
 * Robolectric tests of VideoCacher, AdMaterialLoader and UserActionReporter against RemoteHosts'
 * ad service, which counts video downloads and records each action report as JSON. Each test reads
 * the counts before its call and compares them after, because the service is shared across tests.
 */
package com.tapsdk.tapad;

import static com.tapsdk.tapad.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.tapsdk.tapad.internal.utils.CachePathUtils;
import com.tapsdk.tapad.loader.AdLoader;
import com.tapsdk.tapad.loader.AdMaterialLoader;
import com.tapsdk.tapad.loader.UserActionReporter;
import com.tapsdk.tapad.loader.VideoCacher;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ApkInfoDetails;
import com.tapsdk.tapad.model.entities.BidAd;
import com.tapsdk.tapad.model.entities.Material;
import com.tapsdk.tapad.model.entities.TrackBackData;
import com.tapsdk.tapad.model.entities.UserActionResult;
import com.tapsdk.tapad.model.entities.Video;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.AdService;
import standin.RemoteHosts;

@RunWith(RobolectricTestRunner.class)
public class MaterialJobsTest {
  private final AdService service = RemoteHosts.adService;
  private TapAdConfig config;

  @Before public void setUp() throws Exception {
    config = TestSupport.start();
  }

  @Test public void cacheVideoStoresTheFileAndServesItWithoutASecondDownload() throws Exception {
    AdRequest request = new AdRequest();
    request.spaceId = 7;
    // A real load gives an ad whose video URL the service can serve.
    AdInfo ad = await(new AdLoader(RuntimeEnvironment.getApplication()).loadAds(request, config))
        .get(0);
    String url = ad.materialInfo.videoInfoList.get(0).videoUrl;
    int downloads = service.videoDownloads.get();

    AdInfo cached = await(new VideoCacher().cacheVideo(ad));
    // The cached file sits in the folder CachePathUtils derives from the URL and is named after
    // the ad's video, here the request id plus "-0.mp4".
    File file = new File(CachePathUtils.getCacheFolderPath(url), request.requestId + "-0.mp4");
    assertEquals(file.getPath(), cached.cachedVideoUri);
    assertNotEquals(0, file.length());

    // Clearing cachedVideoUri forces a second lookup, which must find the file already on disk,
    // since the download count rises by one only.
    ad.cachedVideoUri = "";
    assertEquals(file.getPath(), await(new VideoCacher().cacheVideo(ad)).cachedVideoUri);
    assertEquals(downloads + 1, service.videoDownloads.get());
  }

  @Test public void aVideoThatIsNotMp4IsNotCached() throws Exception {
    BidAd bidAd = BidAd.newBuilder().setTrackId("webm").setMaterial(Material.newBuilder()
        .setMaterialType(2).addVideos(Video.newBuilder()
            .setVideoUrl("https://adn.adservice.example/video/clip.webm"))).build();
    int downloads = service.videoDownloads.get();

    AdInfo ad = await(new VideoCacher().cacheVideo(new AdInfo(bidAd, new TrackBackData("", "", 7))));

    // A .webm URL is left uncached: cachedVideoUri stays "" and no download is counted.
    assertEquals("", ad.cachedVideoUri);
    assertEquals(downloads, service.videoDownloads.get());
  }

  @Test public void fetchApkInfoGivesEachIdItsOwnDetails() throws Exception {
    ApkInfoDetails first = await(new AdMaterialLoader().fetchApkInfo("42"));
    ApkInfoDetails second = await(new AdMaterialLoader().fetchApkInfo("7001"));

    assertEquals("com.example.apk42", first.packageName);
    assertEquals("https://adn.adservice.example/apk/42.apk", first.downloadUrl);
    assertEquals("com.example.apk7001", second.packageName);
  }

  @Test public void fetchApkInfoForAnIdWithNoApkGivesNoDetails() {
    // An unknown id gives an Observable that completes with no value, which await would report as
    // a timeout, so the test collects it with toList and expects an empty list.
    assertTrue(new AdMaterialLoader().fetchApkInfo("retired").toList().blockingGet().isEmpty());
  }

  @Test public void reportUserActionsSkipsNullActionsAndSendsTheOthers() throws Exception {
    UserAction login = new UserAction();
    login.actionType = 1;
    login.actionTime = 1700000000000L;
    UserAction purchase = new UserAction();
    purchase.actionType = 3;
    purchase.amount = 600;
    purchase.winStatus = 1;

    // The null in the middle is dropped, so the purchase becomes the second JSON entry and the
    // service counts two actions.
    UserActionResult result = await(new UserActionReporter()
        .reportUserActions(new UserAction[] {login, null, purchase}, config));

    assertEquals(2, result.actionCount);
    JSONArray sent = service.actionReports.get(service.actionReports.size() - 1)
        .getJSONArray("user_action");
    assertEquals(1700000000000L, sent.getJSONObject(0).getLong("action_time"));
    assertEquals(600, sent.getJSONObject(1).getLong("amount"));
    // winStatus is sent under the key is_win.
    assertEquals(1, sent.getJSONObject(1).getInt("is_win"));
  }
}
