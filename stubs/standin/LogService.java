/*
 * dispatch rebuilds the signed text from POST, the Content-MD5, the Content-Type, each x-log-
 * header lowercased and sorted by name, and the path, then checks the signature, the hex MD5 and
 * the decompressed size in that order, stopping at the first failure; only a request that passes
 * all three adds one map per log group to records.
 */
package standin;

import com.tapsdk.tapad.internal.tracker.experiment.entities.LogContent;
import com.tapsdk.tapad.internal.tracker.experiment.entities.LogGroup;
import com.tapsdk.tapad.internal.tracker.experiment.entities.TrackLogRequest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.jpountz.lz4.LZ4Factory;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Small working replacement for the log service at https://commercial.logs.example: POST
 * /putrecords/&lt;project&gt;/&lt;logstore&gt; with an LZ4 block of a TrackLogRequest. It checks the
 * HMAC-SHA1 signature against the media key it is given (401 when it does not match), the
 * Content-MD5, the raw size and the body, then keeps each log group's contents and answers 200.
 */
public final class LogService {
  /** The secret the service holds for the media. */
  public volatile String mediaKey = "";
  /** Each log group received, as its contents. */
  public final List<Map<String, String>> records = new CopyOnWriteArrayList<>();

  MockResponse dispatch(RecordedRequest request) throws Exception {
    if (!"POST".equals(request.getMethod()) || !request.getPath().startsWith("/putrecords/")) {
      return new MockResponse().setResponseCode(404);
    }
    byte[] body = request.getBody().readByteArray();
    String md5 = request.getHeader("Content-MD5");
    StringBuilder signed = new StringBuilder("POST\n").append(md5).append('\n')
        .append(request.getHeader("Content-Type")).append('\n');
    Map<String, String> logHeaders = new TreeMap<>();
    for (String name : request.getHeaders().names()) {
      if (name.toLowerCase(Locale.ROOT).startsWith("x-log-")) {
        logHeaders.put(name.toLowerCase(Locale.ROOT), request.getHeader(name));
      }
    }
    for (Map.Entry<String, String> header : logHeaders.entrySet()) {
      signed.append(header.getKey()).append(':').append(header.getValue()).append('\n');
    }
    signed.append(request.getPath());
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(mediaKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
    String signature = Base64.getEncoder()
        .encodeToString(mac.doFinal(signed.toString().getBytes(StandardCharsets.UTF_8)));
    String authorization = request.getHeader("Authorization");
    if (authorization == null || !authorization.startsWith("LOG ")
        || !authorization.endsWith(":" + signature)) {
      return new MockResponse().setResponseCode(401).setBody("bad signature");
    }
    if (!hex(MessageDigest.getInstance("MD5").digest(body)).equalsIgnoreCase(md5)) {
      return new MockResponse().setResponseCode(400).setBody("bad Content-MD5");
    }
    int rawSize = Integer.parseInt(request.getHeader("x-log-bodyrawsize"));
    byte[] raw = LZ4Factory.safeInstance().safeDecompressor().decompress(body, rawSize);
    if (raw.length != rawSize) {
      return new MockResponse().setResponseCode(400).setBody("bad x-log-bodyrawsize");
    }
    for (LogGroup group : TrackLogRequest.parseFrom(raw).getLogGroupsList()) {
      Map<String, String> record = new HashMap<>();
      for (LogContent content : group.getContentsList()) {
        record.put(content.getKey(), content.getValue());
      }
      records.add(record);
    }
    return new MockResponse().setResponseCode(200);
  }

  private static String hex(byte[] bytes) {
    StringBuilder hex = new StringBuilder();
    for (byte b : bytes) {
      hex.append(String.format("%02x", b & 0xff));
    }
    return hex.toString();
  }
}
