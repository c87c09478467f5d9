/*
 * Builds bid requests from app, SDK, device, user and location data, posts them to the ad server
 * and turns the responses into AdInfo lists. After a successful fetch or prefetch, the whole
 * response is stored encrypted under a material key and the ads' track IDs under a map key. Both
 * keys live in one key-value cache and are derived from media ID, space ID and ad type.
 * loadAdsCacheFirst decodes that stored response, keeps only unexpired ads the exposure tracker
 * reports with status 1, and calls the network only when nothing is left. lastRequestTime, written
 * by fetchAds, throttles prefetchAds.
 */
package com.tapsdk.tapad.loader;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.NetworkManager;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdLocation;
import com.tapsdk.tapad.device.udid.OpenUdidManager;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.cache.KeyValueCache;
import com.tapsdk.tapad.internal.cache.KeyValueCacheImpl;
import com.tapsdk.tapad.internal.network.NetworkClient;
import com.tapsdk.tapad.internal.registry.AdInfoRegistry;
import com.tapsdk.tapad.internal.security.crypto.CipherUtils;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.internal.utils.AppInfoUtils;
import com.tapsdk.tapad.internal.utils.DeviceIdHelper;
import com.tapsdk.tapad.internal.utils.DeviceUtils;
import com.tapsdk.tapad.internal.utils.HashUtils;
import com.tapsdk.tapad.internal.utils.NetworkTypeUtils;
import com.tapsdk.tapad.internal.utils.UserAgentHelper;
import com.tapsdk.tapad.loader.settings.AdModelSettings;
import com.tapsdk.tapad.model.entities.AdExpoInfo;
import com.tapsdk.tapad.model.entities.AdExpoResult;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.AdModel;
import com.tapsdk.tapad.model.entities.AdSpaceInfo;
import com.tapsdk.tapad.model.entities.AppInfo;
import com.tapsdk.tapad.model.entities.BidAd;
import com.tapsdk.tapad.model.entities.BidRequest;
import com.tapsdk.tapad.model.entities.BidResponse;
import com.tapsdk.tapad.model.entities.DeviceIds;
import com.tapsdk.tapad.model.entities.DeviceInfo;
import com.tapsdk.tapad.model.entities.DeviceType;
import com.tapsdk.tapad.model.entities.GeoLocation;
import com.tapsdk.tapad.model.entities.MediaInfo;
import com.tapsdk.tapad.model.entities.NetworkInfo;
import com.tapsdk.tapad.model.entities.NetworkType;
import com.tapsdk.tapad.model.entities.OsType;
import com.tapsdk.tapad.model.entities.SdkInfo;
import com.tapsdk.tapad.model.entities.TrackBackData;
import com.tapsdk.tapad.model.entities.UserInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONException;
import org.json.JSONObject;

public class AdLoader {
  /**
   * Static, so it is shared by every AdLoader: location setup runs only for the first request
   * built in the process, and later configs cannot switch between live location and a
   * developer-supplied location.
   */
  private static volatile boolean locationInitialized = false;
  /**
   * Asked during cache-first loading which cached track IDs may still be shown.
   */
  private final AdExpoTracker expoTracker;

  /**
   * Holds both the encrypted bid response (material key) and the bracketed track-ID list (map key)
   * for each media/space/type combination.
   */
  private final KeyValueCache cache;
  /**
   * Fallback list returned whenever no usable ads exist; nothing in this class adds to it, so it
   * stays empty and is handed out by reference.
   */
  private final List<AdInfo> cachedAds = new ArrayList<>();
  /**
   * Milliseconds since epoch of the last fetchAds response, or -1 before any; prefetchAds compares
   * against it for its 3-second throttle and also moves it forward when it refuses.
   */
  public volatile long lastRequestTime = -1;

  public AdLoader(Context context) {
    expoTracker = new AdExpoTracker();

    cache = new KeyValueCacheImpl(context);
  }

  /**
   * The key concatenates media ID and space ID with no separator, then a type tag, e.g. media 12,
   * space 3, RewardedAd gives "123rewardmap"; every type other than RewardedAd and Banner falls
   * back to the splash tag.
   */
  private String cacheKey(long mediaId, int spaceId, AdType adType) {
    String key = mediaId + "" + spaceId;
    switch (adType) {
      case RewardedAd:
        return key + "reward" + "map";
      case Banner:
        return key + "banner" + "map";
      default:
        return key + "splash" + "map";
    }
  }

  /**
   * Same layout as cacheKey but ending in "material", so the encrypted response and the track-ID
   * list for one slot sit under different keys.
   */
  private String materialKey(long mediaId, int spaceId, AdType adType) {
    String key = mediaId + "" + spaceId;
    switch (adType) {
      case RewardedAd:
        return key + "reward" + "material";
      case Banner:
        return key + "banner" + "material";
      default:
        return key + "splash" + "material";
    }
  }

  /**
   * Parses the string written by cacheTrackIds, which is in Arrays.toString form; strips the
   * brackets and splits on ", ", so "[t1, t2, t1]" yields {t1, t2}; the HashSet removes duplicates
   * and loses the original order.
   */
  private String[] loadCachedIds(AdRequest params, TapAdConfig configuration, AdType adType) {
    String value = cache.getString(cacheKey(configuration.mMediaId, params.spaceId, adType));
    String[] ids;
    // "[]" or anything of two characters or fewer means no stored IDs, so an empty array is
    // returned instead of splitting an empty string into one blank ID.
    if (value.length() > 2) {
      String str = value.substring(1, value.length() - 1);
      ids = str.split(", ");
      Set<String> set = new HashSet<>(Arrays.asList(ids));
      ids = new String[set.size()];
      List<String> result = new ArrayList<>(set);
      result.toArray(ids);
      return ids;

    } else {
      return new String[] {};
    }
  }


  /**
   * Maps the numeric code from NetworkTypeUtils to the request enum; 0 and any value outside 1..7
   * become ConnectType_unknown.
   */
  NetworkType toConnectType(int intType) {
    switch (intType) {
      case 0:
        return NetworkType.ConnectType_unknown;
      case 1:
        return NetworkType.ConnectType_ethernet;
      case 2:
        return NetworkType.ConnectType_wifi;
      case 3:
        return NetworkType.ConnectType_mobile;
      case 4:
        return NetworkType.ConnectType_2G;
      case 5:
        return NetworkType.ConnectType_3G;
      case 6:
        return NetworkType.ConnectType_4G;
      case 7:
        return NetworkType.ConnectType_5G;
      default:
        return NetworkType.ConnectType_unknown;
    }
  }

  /**
   * Rewrites the stored list without the given ID; when nothing is stored this does nothing, and
   * removing an absent ID just rewrites the same set.
   */
  public void removeTrackId(String id, AdRequest params, TapAdConfig configuration,
      AdType adType) {
    String[] ids = loadCachedIds(params, configuration, adType);
    if (ids.length > 0) {
      Set<String> set = new HashSet<>(Arrays.asList(ids));
      set.remove(id);

      cacheTrackIds(new ArrayList<>(set), params, configuration, adType);
    }
  }

  /**
   * Replaces, not merges, the stored ID list for this slot; the Arrays.toString output is the
   * bracketed format that loadCachedIds expects.
   */
  private void cacheTrackIds(List<String> ids, AdRequest params, TapAdConfig configuration,
      AdType adType) {
    String key = cacheKey(configuration.mMediaId, params.spaceId, adType);
    removeMapCache(params, configuration, adType);
    String[] ls = new String[ids.size()];
    ids.toArray(ls);
    cache.putString(key, Arrays.toString(ls));
  }

  private void removeMapCache(AdRequest params, TapAdConfig configuration, AdType adType) {
    String key = cacheKey(configuration.mMediaId, params.spaceId, adType);
    cache.remove(key);
  }

  /**
   * Returns a fresh mutable copy, so callers may edit it without touching the cache.
   */
  public List<String> getCachedIds(AdRequest params, TapAdConfig configuration, AdType adType) {
    return new ArrayList<>(Arrays.asList(loadCachedIds(params, configuration, adType)));
  }

  private void removeMaterialCache(AdRequest params, TapAdConfig configuration, AdType adType) {
    String key = materialKey(configuration.mMediaId, params.spaceId, adType);
    cache.remove(key);
  }

  /**
   * The user agent helper is initialised on the Android main thread first, then the request body
   * is assembled on an io thread, so device and app lookups stay off the main thread.
   */
  private Observable<BidRequest> buildRequest(final TapAdConfig config, final AdRequest request) {
    return Observable.just(true).observeOn(AndroidSchedulers.mainThread()).flatMap(new Function<Boolean, ObservableSource<Boolean>>() {
      @Override public ObservableSource<Boolean> apply(Boolean i) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
          @Override public void subscribe(ObservableEmitter<Boolean> e) {
            try {
              UserAgentHelper.getInstance().init();

              e.onNext(true);
              e.onComplete();
            } catch (Throwable t) {
              try {
                e.onError(t);
              } catch (Throwable ignored) {

              }
            }
          }
        });
      }
    }).observeOn(Schedulers.io()).flatMap(new Function<Boolean, ObservableSource<BidRequest>>() {
      @Override public ObservableSource<BidRequest> apply(Boolean aBoolean) {
        return Observable.create(new ObservableOnSubscribe<BidRequest>() {
          @Override public void subscribe(final ObservableEmitter<BidRequest> emitter) {
            // Location and app-list setup run only when a custom controller exists, yet the
            // builder below also reads mCustomController; without one it throws and the error
            // reaches the subscriber through onError.
            if (null != config && null != config.mCustomController) {
              if (!locationInitialized) {
                locationInitialized = true;
                if (config.mCustomController.isCanUseLocation()) {
                  AdLocationManager.getInstance().startLocation();
                } else {
                  AdLocationManager.getInstance().setLocation(config.mCustomController.getTapAdLocation());
                }
              }
              // Starts the app-list load in the background and ignores both result and error; the
              // request below only reads whatever AppListManager holds at build time.
              AppListManager.getInstance().loadAppList(config.mCustomController.alist())
                  .subscribeOn(Schedulers.io())
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribe(new Consumer<List<String>>() {
                    @Override public void accept(List<String> strings) {

                    }
                  }, new Consumer<Throwable>() {
                    @Override public void accept(Throwable throwable) {

                    }
                  });
            }

            try {
              // Only logs when no configuration is available; request building continues
              // regardless.
              if (AdConfigManager.getInstance().getConfiguration(config) == null) {
                TapADLogger.e("configuration is null");
              }
            } catch (Throwable ignored) {
            }
            try {
              AppInfo.Builder appBuilder = AppInfo.newBuilder();
              appBuilder.setPackageName(DeviceUtils.getPackageName(TapAdManager.get().appContext));
              appBuilder.setVersionName(DeviceUtils.getVersionName(TapAdManager.get().appContext));
              appBuilder.setGameChannel(config.gameChannel);
              appBuilder.setAggregationChannel(config.aggregationChannel);
              appBuilder.setSignature(AppInfoUtils.getAppSignature(TapAdManager.get().appContext));
              AppInfo app = appBuilder.build();

              SdkInfo.Builder tapsdkBuilder = SdkInfo.newBuilder();
              tapsdkBuilder.setVersionName("3.16.3.45");
              tapsdkBuilder.setVersionCode(31603045L);
              SdkInfo tapsdk = tapsdkBuilder.build();

              MediaInfo.Builder gameInfoBuilder = MediaInfo.newBuilder();
              gameInfoBuilder.setMediaId(config.mMediaId);
              gameInfoBuilder.setAppInfo(app);
              gameInfoBuilder.setSdkInfo(tapsdk);
              MediaInfo gameInfo = gameInfoBuilder.build();

              String deviceId = DeviceIdHelper.INSTANCE.getDeviceId();
              UserInfo.Builder userBuilder = UserInfo.newBuilder();
              if (deviceId != null) {
                userBuilder.setDeviceId(deviceId);
              }
              String taptapOpenId = UserIdentityManager.getInstance().getOpenId();
              if (!TextUtils.isEmpty(taptapOpenId)) {
                userBuilder.setOpenId(taptapOpenId);
              }
              if (!TextUtils.isEmpty(config.mTapClientId)) {
                userBuilder.setTapClientId(config.mTapClientId);
              }

              DeviceIds.Builder deviceBuilder = DeviceIds.newBuilder();
              deviceBuilder.setUser(userBuilder);
              int[] wh = DeviceUtils.getScreenSize(TapAdManager.get().appContext);
              // The developer-supplied IMEI is the default; when phone-state access is allowed it
              // is replaced by the value read from the device, which may be empty.
              String deviceImei = config.mCustomController.getDevImei();
              // imei
              if (config.mCustomController.isCanUsePhoneState()) {
                deviceImei = DeviceUtils.getImei(TapAdManager.get().appContext);
              }
              if (!TextUtils.isEmpty(deviceImei)) {
                deviceBuilder.setImei(deviceImei);
                // Each identifier is sent both raw and as a lower-cased hash, and both are skipped
                // when the value is empty.
                deviceBuilder.setImeiHash(HashUtils.hash(deviceImei).toLowerCase());
              }

              String androidId = DeviceUtils.getAndroidId(TapAdManager.get().appContext, config);
              if (!TextUtils.isEmpty(androidId)) {
                deviceBuilder.setAndroidId(androidId);
                deviceBuilder.setAndroidIdHash(HashUtils.hash(androidId).toLowerCase());
              }
              // oaid
              String oaid;
              // A non-empty developer-supplied OAID takes precedence over the one from
              // OaidManager.
              if (!TextUtils.isEmpty(config.mCustomController.getDevOaid())) {
                oaid = config.mCustomController.getDevOaid();
              } else {
                oaid = OaidManager.getInstance().getOaid();
              }

              if (!TextUtils.isEmpty(oaid)) {
                deviceBuilder.setOaid(oaid);
                deviceBuilder.setOaidHash(HashUtils.hash(oaid).toLowerCase());
              }

              // Unlike the other identifiers, the open UDID is always set, as an empty string when
              // unknown.
              String openUDID = OpenUdidManager.openUdid;
              if (openUDID == null) {
                openUDID = "";
              }

              deviceBuilder.setOpenUdid(openUDID);

              int networkTypeCode;
              // A non-numeric or failing network type lookup falls back to 0, which toConnectType
              // maps to unknown.
              try {
                networkTypeCode = Integer.parseInt(NetworkTypeUtils.getNetworkType(TapAdManager.get().appContext));
              } catch (Exception e) {
                networkTypeCode = 0;
              }
              NetworkInfo.Builder networkBuilder = NetworkInfo.newBuilder();
              networkBuilder.setConnectType(toConnectType(networkTypeCode));
              NetworkInfo networkInfo = networkBuilder.build();

              DeviceInfo.Builder deviceRequestBuilder = DeviceInfo.newBuilder();
              deviceRequestBuilder.setOsType(OsType.OsType_android);
              deviceRequestBuilder.setOsVersion(DeviceUtils.getOsVersion());
              deviceRequestBuilder.setModel(DeviceUtils.getDeviceModel());
              deviceRequestBuilder.setBrand(DeviceUtils.getDeviceBrand());

              // Build constants can be null on some devices; each is replaced with an empty string
              // before reaching the builder.
              String fingerprint = Build.FINGERPRINT;
              if (fingerprint == null) {
                fingerprint = "";
              }
              deviceRequestBuilder.setFingerprint(fingerprint);

              String product = Build.PRODUCT;
              if (product == null) {
                product = "";
              }
              deviceRequestBuilder.setProduct(product);

              String manufacturer = Build.MANUFACTURER;
              if (manufacturer == null) {
                manufacturer = "";
              }
              deviceRequestBuilder.setManufacturer(manufacturer);

              String device = Build.DEVICE;
              if (device == null) {
                device = "";
              }
              deviceRequestBuilder.setDevice(device);

              String hardware = Build.HARDWARE;
              if (hardware == null) {
                hardware = "";
              }
              deviceRequestBuilder.setHardware(hardware);

              deviceRequestBuilder.setScreenWidth(wh[0]);
              deviceRequestBuilder.setScreenHeight(wh[1]);
              deviceRequestBuilder.setNetwork(networkInfo);

              deviceRequestBuilder.setDeviceIds(deviceBuilder.build());

              // Only a setting of 1 keeps the default ad model; any other value turns intelligent
              // advertising off.
              AdModel adModel =
                  1 == AdModelSettings.getAdModel(config) ? AdModel.ADmodel_default : AdModel.ADModel_intelligence_advertisement_Off;
              deviceRequestBuilder.setAdModel(adModel);
              deviceRequestBuilder.setDeviceType(
                  DeviceUtils.isPad(TapAdManager.get().appContext) ? DeviceType.DeviceType_pad : DeviceType.DeviceType_mobile);

              final Pair<TapAdLocation, Long> locationPair = AdLocationManager.getInstance().getLocation();
              // Geo coordinates are added only when a location has been stored; the Long in the
              // pair is not read here.
              if (null != locationPair && null != locationPair.first) {
                GeoLocation.Builder geoBuilder = GeoLocation.newBuilder();
                geoBuilder.setLatitude(locationPair.first.latitude);
                geoBuilder.setLongitude(locationPair.first.longitude);
                deviceRequestBuilder.setGeo(geoBuilder.build());
              }

              // Installed apps are sent only when the controller allows the app list and the list
              // is non-empty.
              if (config.mCustomController.alist()) {
                String[] installedApps = AppListManager.getInstance().getAppList();
                if (installedApps.length > 0) {
                  deviceRequestBuilder.addAllInstalledApps(Arrays.asList(installedApps));
                }
              }

              String userAgent = UserAgentHelper.getInstance()
                  .getUserAgent("https://adn.adservice.example");
              // Falls back to the default user agent when the stored one is empty; if both are
              // empty the field is left unset.
              if (TextUtils.isEmpty(userAgent)) {
                userAgent = UserAgentHelper.getInstance()
                    .getDefaultUserAgent("https://adn.adservice.example");
              }
              if (!TextUtils.isEmpty(userAgent)) {
                deviceRequestBuilder.setUserAgent(userAgent);
              }

              DeviceInfo deviceRequest = deviceRequestBuilder.build();

              // ad space
              AdSpaceInfo.Builder adSpaceBuilder = AdSpaceInfo.newBuilder();
              adSpaceBuilder.setSpaceId(request.spaceId);
              if (!TextUtils.isEmpty(request.query)) {
                adSpaceBuilder.setQuery(request.query);
              }

              // The extension is a JSON object whose runtime_environment is 1 in a sandbox and 0
              // otherwise; if building it throws, extService stays empty and the extension is
              // omitted.
              String extService = "";
              try {
                JSONObject jsonObject = new JSONObject();

                // Tells the server whether the SDK runs in a sandbox environment
                if (DeviceUtils.isSandboxEnvironment()) {
                  jsonObject.put("runtime_environment", 1);
                } else {
                  jsonObject.put("runtime_environment", 0);
                }

                extService = jsonObject.toString();
              } catch (JSONException e) {
                TapADLogger.e("Get sandbox Environment Error");
              }

              BidRequest.Builder builder = BidRequest.newBuilder();
              builder.setApiVersion("v2.0");
              builder.setMediaInfo(gameInfo);
              builder.setRequestId(request.requestId);

              builder.setDeviceInfo(deviceRequest);
              builder.setAdSpaceInfo(adSpaceBuilder);
              if (extService.length() > 0) {
                builder.setExtension(extService);
              }

              emitter.onNext(builder.build());
              emitter.onComplete();
            } catch (Throwable e) {
              try {
                if (!emitter.isDisposed()) {
                  emitter.onError(e);
                }
              } catch (Throwable ignored) {

              }
              TapADLogger.w(e.getMessage(), e);
            }
          }
        });
      }
    });
  }

  private Observable<BidResponse> fetchBidResponse(final AdRequest request,
      final TapAdConfig config) {
    // Each built request is posted as a protobuf body with no query parameters; the
    // Content-Encoding header names the encoding applied to that body.
    return buildRequest(config, request).flatMap(new Function<BidRequest, Observable<BidResponse>>() {
      @Override public Observable<BidResponse> apply(BidRequest bidRequest) {
        NetworkClient http = NetworkManager.getInstance().getClient("TapAdSDK");

        String path = "/bid/adn_sdk/api_v2";

        HashMap<String, String> params = new HashMap<>();
        Map<String, String> headers = new HashMap<>();

        TapADLogger.d("AdLoaderModel start call queryAdInternalByTypeBp requestId:"
            + request.requestId);

        headers.put("Content-Encoding", "tap_cryptor");
        headers.put("Content-Type", "application/x-protobuf");
        return http.post(path, params, headers, bidRequest);
      }
    });
  }

  /**
   * Emits false without a network call when the previous request was at most 3000 ms ago; e.g.
   * lastRequestTime 10000 and now 12500 gives 2500, so it refuses and sets lastRequestTime to
   * 12500, which keeps extending the window while calls keep arriving.
   */
  public Observable<Boolean> prefetchAds(final AdRequest params,
      final TapAdConfig configuration, final AdType adType) {
    final long currentTimeMillis = System.currentTimeMillis();
    if (lastRequestTime != -1
        && (currentTimeMillis - lastRequestTime) <= 3000) {
      lastRequestTime = currentTimeMillis;
      return Observable.just(false);
    }

    return fetchBidResponse(params, configuration).flatMap(
        new Function<BidResponse, ObservableSource<Boolean>>() {
          @Override public ObservableSource<Boolean> apply(BidResponse response) {
            try {
              if (null != response) {
                // Encrypts with mMediaKey from index 32 onward, so the media key must be at least
                // 32 characters; here a failure is swallowed and true is still emitted.
                cache.putString(materialKey(configuration.mMediaId, params.spaceId, adType),
                    CipherUtils.encryptToString(response.toByteArray(),
                        configuration.mMediaKey.substring(32)));
                // A response with no ads still overwrites the stored material but leaves the
                // previous track-ID list in place.
                if (response.getAdsCount() > 0) {
                  List<BidAd> selectedAds = response.getAdsList();
                  List<String> ids = new ArrayList<>();
                  for (BidAd ad : selectedAds) {
                    ids.add(ad.getTrackId());
                  }

                  cacheTrackIds(ids, params, configuration, adType);
                }
              }
            } catch (Throwable ignored) {
            }

            return Observable.just(true);
          }
        });
  }

  public Observable<List<AdInfo>> fetchAds(final AdRequest params,
      final TapAdConfig configuration, final AdType adType) {
    return fetchBidResponse(params, configuration).flatMap(
        new Function<BidResponse, ObservableSource<List<AdInfo>>>() {
          @Override
          public ObservableSource<List<AdInfo>> apply(BidResponse response) {
            // Recorded before the response is inspected, so even an empty response starts the
            // prefetch throttle window.
            lastRequestTime = System.currentTimeMillis();
            if (null != response) {
              // Same storage as prefetchAds, but failures here are not caught and propagate as an
              // error to the subscriber.
              cache.putString(materialKey(configuration.mMediaId, params.spaceId, adType),
                  CipherUtils.encryptToString(response.toByteArray(),
                      configuration.mMediaKey.substring(32)));
              if (response.getAdsCount() > 0) {
                List<AdInfo> result = new ArrayList<>();

                List<BidAd> selectedAds = response.getAdsList();
                List<String> ids = new ArrayList<>();
                for (BidAd ad : selectedAds) {
                  ids.add(ad.getTrackId());
                  // Every ad shares the response's track-back ID and info, tagged with the
                  // requested space ID.
                  result.add(new AdInfo(ad,
                      new TrackBackData(response.getTrackBackId(), response.getTrackBackInfo(), params.spaceId)));
                }
                cacheTrackIds(ids, params, configuration, adType);

                return Observable.just(result);
              } else {
                // An empty response yields the shared empty fallback list rather than an error.
                return Observable.just(cachedAds);
              }
            } else {
              return Observable.just(cachedAds);
            }
          }
        });
  }

  /**
   * Unlike fetchAds, this path writes nothing to the cache; each AdInfo is instead registered
   * against its BidAd in AdInfoRegistry.
   */
  public Observable<List<AdInfo>> loadAds(final AdRequest params,
      final TapAdConfig configuration) {
    return fetchBidResponse(params, configuration).flatMap(
        new Function<BidResponse, ObservableSource<List<AdInfo>>>() {
          @Override
          public ObservableSource<List<AdInfo>> apply(BidResponse response) {
            List<AdInfo> ads = new ArrayList<>();
            List<BidAd> selectedAds = response.getAdsList();
            for (BidAd ad : selectedAds) {
              AdInfo adInfo = new AdInfo(ad, new TrackBackData(
                  response.getTrackBackId(), response.getTrackBackInfo(), params.spaceId));
              ads.add(adInfo);

              AdInfoRegistry.register(adInfo, ad);
            }
            return Observable.just(ads);
          }
        });
  }

  /**
   * Turns cached bid ads into AdInfo objects, throwing "no ad" when nothing can be shown; callers
   * treat any exception as an empty result.
   */
  private List<AdInfo> filterExposedAds(List<BidAd> ads, final AdRequest params,
      final TapAdConfig configuration, final AdType adType, BidResponse response)
      throws JSONException {
    List<String> ids = new ArrayList<>();
    for (int i = 0; i < ads.size(); i++) {
      BidAd ad = ads.get(i);

      // Expiry is compared in seconds; an ad whose expire time equals the current second is still
      // kept, while one second past it, e.g. now 1000 and expire 999, fails.
      long currentTime = System.currentTimeMillis() / 1000;
      if (currentTime - ad.getExpireTime() > 0) {
        // A single expired ad discards both cache entries for the slot and aborts, so the
        // remaining ads are not kept either.
        removeMaterialCache(params, configuration, adType);
        removeMapCache(params, configuration, adType);
        throw new RuntimeException("no ad");
      } else {
        ids.add(ad.getTrackId());
      }
    }

    AdExpoResult expoResult = expoTracker.queryExpoResult(configuration, ids);
    Set<String> trackIds = new HashSet<>();
    if (null != expoResult && expoResult.expoInfoList.size() > 0) {
      for (int i = 0; i < expoResult.expoInfoList.size(); i++) {
        AdExpoInfo adExpoInfo = expoResult.expoInfoList.get(i);
        // Only exposure status 1 counts as showable; any other status drops the track ID.
        if (adExpoInfo.expoStatus == 1) {
          trackIds.add(adExpoInfo.trackId);
        }
      }
    }

    // No showable IDs also clears both cache entries, so the next cache-first load goes straight
    // to the network.
    if (trackIds.size() == 0) {
      removeMaterialCache(params, configuration, adType);
      removeMapCache(params, configuration, adType);
      throw new RuntimeException("no ad");
    }

    List<AdInfo> result = new ArrayList<>();
    // Keeps the response's ad order; this last "no ad" case leaves the cache untouched.
    for (int i = 0; i < ads.size(); i++) {
      BidAd ad = ads.get(i);
      if (trackIds.contains(ad.getTrackId())) {
        result.add(new AdInfo(ad, new TrackBackData(response.getTrackBackId(), response.getTrackBackInfo(), params.spaceId)));
      }
    }
    if (result.size() == 0) {
      throw new RuntimeException("no ad");
    }
    return result;
  }

  /**
   * Tries the stored response first and falls back to fetchAds when decoding, filtering or the
   * cache yields no ads.
   */
  public Observable<List<AdInfo>> loadAdsCacheFirst(final AdRequest params,
      final TapAdConfig configuration, final AdType adType) {
    return Observable.create(new ObservableOnSubscribe<List<AdInfo>>() {
      @Override public void subscribe(final ObservableEmitter<List<AdInfo>> emitter) {
        BidResponse cachedAdResponse = null;
        try {
          // A missing entry, a wrong key or corrupt bytes all end up as a null response here.
          cachedAdResponse = BidResponse.parseFrom(CipherUtils.decryptFromString(
              cache.getString(materialKey(configuration.mMediaId, params.spaceId, adType)),
              configuration.mMediaKey.substring(32)));
        } catch (Exception ignored) {
        }
        List<AdInfo> value;
        try {
          if ((null != cachedAdResponse) && cachedAdResponse.getAdsCount() > 0) {
            List<BidAd> cachedBidAds = cachedAdResponse.getAdsList();

            value = filterExposedAds(cachedBidAds, params, configuration, adType,
                cachedAdResponse);
          } else {
            value = cachedAds;
          }
        } catch (Exception ignored) {
          value = cachedAds;
        }
        emitter.onNext(value);
        emitter.onComplete();
      }
    }).flatMap(new Function<List<AdInfo>, ObservableSource<List<AdInfo>>>() {
      @Override public ObservableSource<List<AdInfo>> apply(List<AdInfo> ads) {
        // An empty list, whether from the cache or the fallback, starts a network fetch through
        // fetchAds, which also updates lastRequestTime and the cache.
        if (ads.size() == 0) {
          return fetchAds(params, configuration, adType);
        } else {
          return Observable.just(ads);
        }
      }
    });
  }
}
