package standin;

import com.tapsdk.tapad.model.entities.BidAd;
import com.tapsdk.tapad.model.entities.BidRequest;
import com.tapsdk.tapad.model.entities.BidResponse;
import com.tapsdk.tapad.model.entities.Material;
import com.tapsdk.tapad.model.entities.Video;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Plain stand-in for the ad service at https://adn.adservice.example: bids, the expo query, the
 * user-action report, APK details and the video files, each answered from what the request
 * carries. It keeps what it received so that a caller can look.
 */
public final class AdService {
  static final int ADS_PER_BID = 2;
  static final int VIDEO_BYTES = 64 * 1024;

  /** How long from now each bid's ads stay valid. */
  public volatile long adLifetimeSeconds = 3600;
  /** Track ids already shown: the expo query gives them status 0, the others 1. */
  public final Set<String> shownTrackIds = ConcurrentHashMap.newKeySet();
  public final List<BidRequest> bidRequests = new CopyOnWriteArrayList<>();
  public final List<JSONObject> actionReports = new CopyOnWriteArrayList<>();
  public final AtomicInteger videoDownloads = new AtomicInteger();

  MockResponse dispatch(RecordedRequest request) throws Exception {
    String path = request.getPath();
    if ("/bid/adn_sdk/api_v2".equals(path)) {
      return bid(BidRequest.parseFrom(request.getBody().readByteArray()));
    } else if ("/expo/query".equals(path)) {
      return json(expo(new JSONObject(request.getBody().readUtf8())));
    } else if ("/user_activities/report".equals(path)) {
      JSONObject report = new JSONObject(request.getBody().readUtf8());
      actionReports.add(report);
      return json(new JSONObject().put("request_id", report.getString("request_id"))
          .put("action_count", report.getJSONArray("user_action").length()));
    } else if (path.startsWith("/material/apk/")) {
      String apkId = path.substring(14);
      // Only a number names an APK here; the answer for any other id carries no data.
      return apkId.matches("\\d+") ? json(new JSONObject().put("details", apkDetails(apkId)))
          : new MockResponse().setHeader("Content-Type", "application/json").setBody("{}");
    } else if (path.startsWith("/video/")) {
      videoDownloads.incrementAndGet();
      return new MockResponse().setHeader("Content-Type", "video/mp4").setBody(video(path));
    }
    return new MockResponse().setResponseCode(404);
  }

  /** Ads for the request's space: track ids from its request id, each with a video served here. */
  private MockResponse bid(BidRequest request) {
    bidRequests.add(request);
    int spaceId = request.getAdSpaceInfo().getSpaceId();
    BidResponse.Builder response = BidResponse.newBuilder()
        .setTrackBackId(request.getRequestId()).setTrackBackInfo("space " + spaceId);
    for (int i = 0; i < ADS_PER_BID; i++) {
      String trackId = request.getRequestId() + "-" + i;
      response.addAds(BidAd.newBuilder().setTrackId(trackId)
          .setExpireTime(System.currentTimeMillis() / 1000 + adLifetimeSeconds)
          .setMaterial(Material.newBuilder().setMaterialType(2).addVideos(Video.newBuilder()
              .setVideoUrl("https://" + RemoteHosts.AD_HOST + "/video/" + trackId + ".mp4"))));
    }
    return new MockResponse().setHeader("Content-Type", "application/x-protobuf")
        .setBody(new Buffer().write(response.build().toByteArray()));
  }

  private JSONObject expo(JSONObject query) throws Exception {
    JSONArray ids = query.getJSONArray("track_ids");
    JSONArray list = new JSONArray();
    for (int i = 0; i < ids.length(); i++) {
      String id = ids.getString(i);
      list.put(new JSONObject().put("track_id", id).put("expo_status",
          shownTrackIds.contains(id) ? 0 : 1));
    }
    return new JSONObject().put("expo_info_list", list);
  }

  private static JSONObject apkDetails(String apkId) throws Exception {
    return new JSONObject()
        .put("package_name", "com.example.apk" + apkId)
        .put("version_name", "1." + apkId.length())
        .put("size", 1024L * apkId.length())
        .put("download_url", "https://" + RemoteHosts.AD_HOST + "/apk/" + apkId + ".apk");
  }

  /** The file's bytes, made from its path; MockWebServer sends its Content-Length. */
  private static Buffer video(String path) {
    Buffer body = new Buffer();
    while (body.size() < VIDEO_BYTES) {
      body.writeUtf8(path);
    }
    return body;
  }

  private static MockResponse json(JSONObject data) throws Exception {
    return new MockResponse().setHeader("Content-Type", "application/json")
        .setBody(new JSONObject().put("data", data).toString());
  }
}
