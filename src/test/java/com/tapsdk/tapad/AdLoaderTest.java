/*
 * Robolectric tests of AdLoader against the ad service that RemoteHosts runs in the same process.
 * The service answers each bid with two ads whose track ids are the request id plus "-0" and "-1",
 * and it records every BidRequest it receives. Each test starts the library through
 * TestSupport.start with media 1001, builds its own AdLoader and waits on the loader's Observables
 * with await. tearDown puts back the service settings that some tests change, since the service is
 * shared by every test in the process.
 */
package com.tapsdk.tapad;

import static com.tapsdk.tapad.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.cache.KeyValueCacheImpl;
import com.tapsdk.tapad.internal.security.crypto.CipherUtils;
import com.tapsdk.tapad.loader.AdLoader;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.BidRequest;
import com.tapsdk.tapad.model.entities.BidResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.AdService;
import standin.RemoteHosts;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {
  /**
   * Shared with every test in the process, so bidRequests keeps growing; tests compare against
   * earlier sizes or the last entry, never against absolute positions.
   */
  private final AdService service = RemoteHosts.adService;
  private TapAdConfig config;
  private AdLoader loader;

  @Before public void setUp() throws Exception {
    config = TestSupport.start();
    loader = new AdLoader(RuntimeEnvironment.getApplication());
  }

  /**
   * Restores the one-hour ad lifetime and clears the shown ads, so a test that expires or marks
   * ads does not leak into the next.
   */
  @After public void tearDown() {
    service.adLifetimeSeconds = 3600;
    service.shownTrackIds.clear();
  }

  private static AdRequest request(int spaceId) {
    AdRequest request = new AdRequest();
    request.spaceId = spaceId;
    return request;
  }

  private static List<String> trackIds(List<AdInfo> ads) {
    List<String> ids = new ArrayList<>();
    for (AdInfo ad : ads) {
      ids.add(ad.trackId);
    }
    return ids;
  }

  /**
   * The most recent bid the service received, which is the one the preceding call sent, because
   * each test waits for its call to finish first.
   */
  private BidRequest lastBid() {
    return service.bidRequests.get(service.bidRequests.size() - 1);
  }

  @Test public void loadAdsSendsTheRequestAndGivesTheServiceAds() throws Exception {
    AdRequest request = request(7);
    List<AdInfo> ads = await(loader.loadAds(request, config));

    // Two ads come back in the order the service numbered them, and each carries its request's id
    // as its track-back id.
    assertEquals(Arrays.asList(request.requestId + "-0", request.requestId + "-1"), trackIds(ads));
    assertEquals(request.requestId, ads.get(0).trackBackData.id);
    assertTrue(ads.get(0).materialInfo.videoInfoList.get(0).videoUrl.endsWith("-0.mp4"));
    BidRequest sent = lastBid();
    assertEquals(1001, sent.getMediaInfo().getMediaId());
    assertEquals(7, sent.getAdSpaceInfo().getSpaceId());
    assertEquals(request.requestId, sent.getRequestId());
    assertEquals("com.tapsdk.tapad", sent.getMediaInfo().getAppInfo().getPackageName());
    // With the default controller, the OAID in the bid is the one MdidSdkHelper reports for the
    // device.
    assertEquals(MdidSdkHelper.deviceOaid, sent.getDeviceInfo().getDeviceIds().getOaid());
    assertTrue(sent.getExtension().contains("runtime_environment"));
  }

  @Test public void theControllersOaidOverridesTheDevicesOaid() throws Exception {
    config.mCustomController = new TapAdCustomController() {
      @Override public String getDevOaid() {
        return "host-given-oaid";
      }
    };
    await(loader.loadAds(request(7), config));

    assertEquals("host-given-oaid", lastBid().getDeviceInfo().getDeviceIds().getOaid());
  }

  /**
   * fetchAds keeps two things per ad type: the track ids, and the whole BidResponse encrypted with
   * part of the media key.
   */
  @Test public void fetchAdsStoresTheEncryptedResponseAndItsTrackIds() throws Exception {
    AdRequest request = request(7);
    List<AdInfo> ads = await(loader.fetchAds(request, config, AdType.RewardedAd));

    List<String> cached = loader.getCachedIds(request, config, AdType.RewardedAd);
    Collections.sort(cached);
    assertEquals(trackIds(ads), cached);
    // The material cache key read here is the one used for media 1001, space 7 and the rewarded
    // type.
    String material = new KeyValueCacheImpl(RuntimeEnvironment.getApplication())
        .getString("10017rewardmaterial");
    // Decrypting with the media key's characters from index 32 onward must give back a parseable
    // BidResponse whose first ad matches the fetch.
    BidResponse stored = BidResponse.parseFrom(
        CipherUtils.decryptFromString(material, TestSupport.MEDIA_KEY.substring(32)));
    assertEquals(request.requestId + "-0", stored.getAds(0).getTrackId());
    assertTrue(loader.lastRequestTime > 0);
  }

  /**
   * Prefetch fills the banner cache with both ads. A fetch followed at once by another prefetch
   * then shows the throttle: the prefetch yields false and no bid is sent, because the fetch has
   * just set lastRequestTime.
   */
  @Test public void prefetchCachesAndIsThrottledWithin3000ms() throws Exception {
    AdRequest request = request(9);
    assertTrue(await(loader.prefetchAds(request, config, AdType.Banner)));
    assertEquals(2, loader.getCachedIds(request, config, AdType.Banner).size());

    await(loader.fetchAds(request(9), config, AdType.Banner));
    int sent = service.bidRequests.size();
    assertEquals(false, await(loader.prefetchAds(request(9), config, AdType.Banner)));
    assertEquals(sent, service.bidRequests.size());
  }

  /**
   * The second call uses a new AdRequest for the same space and type, and the unchanged bid count
   * shows the ads came from the cache.
   */
  @Test public void loadAdsCacheFirstServesCachedAdsWithoutABid() throws Exception {
    List<AdInfo> fetched = await(loader.fetchAds(request(7), config, AdType.RewardedAd));
    int sent = service.bidRequests.size();

    List<AdInfo> ads = await(loader.loadAdsCacheFirst(request(7), config, AdType.RewardedAd));

    assertEquals(trackIds(fetched), trackIds(ads));
    assertEquals(sent, service.bidRequests.size());
  }

  /**
   * Adding a track id to shownTrackIds makes the service report that ad as no longer showable.
   * With one of the two cached ads marked, only the other is served; with both marked, the loader
   * bids again under the new request's id.
   */
  @Test public void cacheFirstKeepsOnlyAdsWithExpoStatus1() throws Exception {
    List<AdInfo> fetched = await(loader.fetchAds(request(7), config, AdType.RewardedAd));
    service.shownTrackIds.add(fetched.get(0).trackId);

    List<AdInfo> ads = await(loader.loadAdsCacheFirst(request(7), config, AdType.RewardedAd));
    assertEquals(Collections.singletonList(fetched.get(1).trackId), trackIds(ads));

    service.shownTrackIds.add(fetched.get(1).trackId);
    AdRequest next = request(7);
    ads = await(loader.loadAdsCacheFirst(next, config, AdType.RewardedAd));
    assertEquals(next.requestId, lastBid().getRequestId());
    assertEquals(next.requestId + "-0", ads.get(0).trackId);
  }

  @Test public void anExpiredCachedAdClearsBothCachesAndGoesToTheNetwork() throws Exception {
    // A negative lifetime makes the ads expired as soon as they are cached; the lifetime is
    // restored before the next load so the fresh bid's ads are not expired too.
    service.adLifetimeSeconds = -10;
    await(loader.fetchAds(request(7), config, AdType.RewardedAd));
    service.adLifetimeSeconds = 3600;

    AdRequest next = request(7);
    List<AdInfo> ads = await(loader.loadAdsCacheFirst(next, config, AdType.RewardedAd));

    assertEquals(next.requestId, lastBid().getRequestId());
    assertEquals(Arrays.asList(next.requestId + "-0", next.requestId + "-1"), trackIds(ads));
  }

  /**
   * The three requests share space 5, so only the ad type can tell the caches apart; each cache
   * must still hold its own request's first ad.
   */
  @Test public void eachAdTypeKeepsItsOwnCache() throws Exception {
    AdRequest reward = request(5);
    AdRequest banner = request(5);
    AdRequest splash = request(5);
    await(loader.fetchAds(reward, config, AdType.RewardedAd));
    await(loader.fetchAds(banner, config, AdType.Banner));
    await(loader.fetchAds(splash, config, AdType.Splash));

    assertTrue(loader.getCachedIds(reward, config, AdType.RewardedAd).contains(reward.requestId + "-0"));
    assertTrue(loader.getCachedIds(banner, config, AdType.Banner).contains(banner.requestId + "-0"));
    assertTrue(loader.getCachedIds(splash, config, AdType.Splash).contains(splash.requestId + "-0"));
  }

  /**
   * Removing the first of two ids leaves only the second, and removing that one leaves an empty
   * list rather than null.
   */
  @Test public void removeTrackIdKeepsTheOthersAndTheLastLeavesNone() throws Exception {
    AdRequest request = request(7);
    List<AdInfo> ads = await(loader.fetchAds(request, config, AdType.RewardedAd));

    loader.removeTrackId(ads.get(0).trackId, request, config, AdType.RewardedAd);
    assertEquals(Collections.singletonList(ads.get(1).trackId),
        loader.getCachedIds(request, config, AdType.RewardedAd));
    loader.removeTrackId(ads.get(1).trackId, request, config, AdType.RewardedAd);
    assertTrue(loader.getCachedIds(request, config, AdType.RewardedAd).isEmpty());
  }
}
