/*
 * Sends one event map at a time to a remote log store over HTTPS. upload wraps the map and a fresh
 * set of device and app parameters in an ExpTrackMessage. buildRequest and buildLogs turn that
 * message into a protobuf TrackLogRequest, which upload compresses with LZ4 and signs with
 * HMAC-SHA1 over a canonical string before posting it with matching headers. The single shared
 * instance is built lazily from TapAdManager's config, and every upload reuses its LogConfig and
 * NetworkClient. upload is synchronized, so concurrent callers send one after another.
 */
package com.tapsdk.tapad.internal.report.log;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.internal.logging.core.LogConfig;
import com.tapsdk.tapad.internal.logging.core.util.DeviceInfo;
import com.tapsdk.tapad.internal.logging.core.util.Lz4Compressor;
import com.tapsdk.tapad.internal.logging.core.util.Md5Util;
import com.tapsdk.tapad.internal.network.NetworkClient;
import com.tapsdk.tapad.internal.tracker.experiment.entities.ExpTrackMessage;
import com.tapsdk.tapad.internal.tracker.experiment.entities.LogContent;
import com.tapsdk.tapad.internal.tracker.experiment.entities.LogGroup;
import com.tapsdk.tapad.internal.tracker.experiment.entities.TrackLogRequest;
import com.tapsdk.tapad.internal.utils.DeviceIdHelper;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.internal.utils.UserAgentHelper;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;

/**
 * 日志上报
 */
public class LogUploader {

    /**
     * One OkHttp client is handed to networkClient, so every upload goes through the same client
     * and its connection pool.
     */
    final OkHttpClient httpClient = new OkHttpClient()
            .newBuilder()
            .build();

    final NetworkClient networkClient;
    final LogConfig logConfig;

    private static volatile LogUploader instance = null;

    /**
     * Reads TapAdManager.get().tapAdConfig and appContext, so the first getInstance call must come
     * after TapAdManager holds its config; a null config fails here with a NullPointerException.
     * upload passes a full URL to post, so no base URL is set.
     */
    private LogUploader() {
        NetworkClient.NetworkClientBuilder clientBuilder = new NetworkClient.NetworkClientBuilder();
        clientBuilder.setBaseUrl("");
        clientBuilder.setHttpClient(httpClient);
        networkClient = clientBuilder.build();

        TapAdManager tapAdManager = TapAdManager.get();
        TapAdConfig tapAdConfig = tapAdManager.tapAdConfig;
        LogConfig.LogConfigBuilder logConfigBuilder = new LogConfig.LogConfigBuilder();
        logConfigBuilder.setAppId(268435471);
        // The key id is the media id, the media version and a fixed 1 joined by underscores, e.g.
        // media id 1001 and version 2 give 1001_2_1. The media key becomes the HMAC secret that
        // upload passes to signHmacSha1.
        logConfigBuilder.setAccessKeyId(tapAdConfig.mMediaId + "_" + tapAdConfig.mMediaVersion + "_1");
        logConfigBuilder.setAccessKeySecret(tapAdConfig.mMediaKey);
        logConfigBuilder.setHost("commercial.logs.example");
        logConfigBuilder.setProject("tap-adn-log");
        logConfigBuilder.setLogStore("adn-sdk-eventtracker");

        logConfigBuilder.setSdkVersionName("3.16.3.45");
        logConfigBuilder.setSdkVersionCode(31603045);
        logConfig = logConfigBuilder.build(tapAdManager.appContext);
    }

    /**
     * Double-checked locking: the volatile field makes a fully built instance visible to other
     * threads. The second null check inside the lock stops two threads that both saw null from
     * building two instances.
     */
    public static LogUploader getInstance() {
        if (instance == null) {
            synchronized (LogUploader.class) {
                if (instance == null) {
                    instance = new LogUploader();
                }
            }
        }

        return instance;
    }

    /**
     * 构建请求数据
     *
     * @param logs 一组数据
     */
    private TrackLogRequest buildRequest(List<ExpTrackMessage> logs) {
        TrackLogRequest.Builder requestBuilder = TrackLogRequest.newBuilder();
        // The topic comes from the first message only, so logs must not be empty, because get(0)
        // throws on an empty list; upload always passes exactly one message.
        requestBuilder.setTopic(logs.get(0).tdsTrackerConfig.topic);
        requestBuilder.addAllLogGroups(buildLogs(logs));

        return requestBuilder.build();
    }

    /**
     * HMAC-SHA1 签名，密钥按 UTF-8 转成字节，结果做 Base64 编码
     */
    private String signHmacSha1(String strToSign, String secret) throws InvalidKeyException,
            NoSuchAlgorithmException {
        String type = "HmacSHA1";
        Mac mac = Mac.getInstance(type);
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), type));
        byte[] bytes = mac.doFinal(strToSign.getBytes(StandardCharsets.UTF_8));
        // Base64.NO_WRAP keeps the signature on one line so it can sit in a header.
        return new String(Base64.encode(bytes, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    /**
     * Emits the message's own entries first, then the common parameters, one LogContent per entry
     * in map iteration order. A key present in both maps yields two entries, not one merged entry.
     * Null keys or values are replaced by empty strings only in the common parameters; the first
     * map's entries are passed as they are.
     */
    private List<LogContent> buildLogContents(Map<String, String> logContentsMap, Map<String, String> logCommonParams) {
        final List<LogContent> contentList = new ArrayList<>();
        for (Map.Entry<String, String> entry : logContentsMap.entrySet()) {
            LogContent.Builder contentBuilder = LogContent.newBuilder();
            contentBuilder.setKey(entry.getKey());
            contentBuilder.setValue(entry.getValue());
            contentList.add(contentBuilder.build());
        }

        for (Map.Entry<String, String> entry : logCommonParams.entrySet()) {
            LogContent.Builder contentBuilder = LogContent.newBuilder();
            contentBuilder.setKey(entry.getKey() == null ? "" : entry.getKey());
            contentBuilder.setValue(entry.getValue() == null ? "" : entry.getValue());
            contentList.add(contentBuilder.build());
        }

        return contentList;
    }

    /**
     * Built anew for each upload. t_log_id is a new random UUID on every call, so no two uploaded
     * records share it.
     */
    private Map<String, String> buildCommonParams(LogConfig logConfig) {
        final Map<String, String> params = new HashMap<>();
        params.put("sdk_version", String.valueOf(logConfig.sdkVersionCode));
        params.put("sdk_version_name", String.valueOf(logConfig.sdkVersionName));

        String deviceId = DeviceIdHelper.INSTANCE.getDeviceId();
        params.put("device_id", deviceId);
        params.put("t_log_id", UUID.randomUUID().toString());
        params.put("version", "1.0.2");
        params.put("dv", DeviceInfo.getDeviceVersion());
        params.put("md", DeviceInfo.getModel());
        params.put("cpu", DeviceInfo.getCpu());
        params.put("app_package_name", logConfig.appPackageName);
        params.put("app_version", logConfig.appVersion);
        params.put("ram", logConfig.ram);
        params.put("rom", logConfig.rom);
        // 网络状态
        params.put("network_type", logConfig.networkType);
        params.put("mobile_type", logConfig.mobileType);
        // 系统版本
        params.put("os", DeviceInfo.getOs());
        params.put("sv", DeviceInfo.getSystemVersion());
        // 手机品牌
        String brandStr = Build.BRAND;
        params.put("brand", brandStr);
        params.put("manufacturer", brandStr);
        return params;
    }

    private List<LogGroup> buildLogs(List<ExpTrackMessage> logs) {
        final List<LogGroup> logGroups = new ArrayList<>();
        for (ExpTrackMessage log : logs) {
            Log.d("trackerData", "contents:" + log.logContentsMap + "\n common params" + log.logCommonParams + "\n");
            LogGroup.Builder builder = LogGroup.newBuilder();
            // createTime is in seconds, because upload divides milliseconds by 1000, and it is
            // narrowed to int here; e.g. 12345678 ms becomes 12345.
            builder.setTime((int) log.createTime);
            builder.addAllContents(buildLogContents(log.logContentsMap, log.logCommonParams));
            logGroups.add(builder.build());
        }

        return logGroups;
    }

    private byte[] serializeRequest(List<ExpTrackMessage> logs) {
        TrackLogRequest request = buildRequest(logs);
        return request.toByteArray();
    }

    /**
     * Returns true only when the post gets a status from 200 to 300 inclusive, e.g. 204 succeeds
     * while 404 or 500 fails. Any exception while building, compressing, signing or sending is
     * logged and turned into false, so a caller such as CrashReporter keeps its data for a later
     * retry.
     */
    public synchronized boolean upload(HashMap<String, String> lst) {
        ExpTrackMessage log = new ExpTrackMessage(logConfig, lst, new Date().getTime() / 1000, buildCommonParams(logConfig));
        List<ExpTrackMessage> logList = new ArrayList<>();
        logList.add(log);

        // The MD5 is taken over the compressed bytes and upper-cased. x-log-bodyrawsize uses the
        // uncompressed protobuf length. The signed string lists the method, MD5 and content type,
        // then the x-log headers in alphabetical order, then the /putrecords/project/logStore
        // path.
        try {
            //pb序列化
            byte[] bytes = serializeRequest(logList);
            //lz4压缩
            byte[] compressed = Lz4Compressor.compress(bytes);
            //请求头
            Map<String, String> headerMap = new HashMap<>();
            //压缩后数据的md5
            String md5 = Md5Util.md5Hex(compressed).toUpperCase();
            //生成时间戳（秒）
            String logDate = String.valueOf(new Date().getTime() / 1000);
            //生成签名
            String signature = signHmacSha1(String.format(Locale.US,
                    "POST\n%s\napplication/x-protobuf\nx-log-apiversion:0.6.0\nx-log-bodyrawsize:%d\nx-log-compresstype:lz4\nx-log-signaturemethod:hmac-sha1\nx-log-timestamp:%s\n/putrecords/%s/%s", md5, bytes.length, logDate, logConfig.project, logConfig.logStore), logConfig.accessKeySecret);
            // The signed string repeats values that are also placed in the headers below: the MD5,
            // content type, API version, raw size, compression type, signature method and
            // timestamp. A change to any of those headers must also be made in the format string,
            // or the headers and the signed string disagree.
            String authorization = String.format("LOG %s:%s", logConfig.accessKeyId, signature);
            //增加需要上传的header
            headerMap.put("x-log-timestamp", logDate);
            headerMap.put("Content-MD5", md5);
            // Content-Length is the compressed size, since compressed is the body that gets
            // posted.
            headerMap.put("Content-Length", String.valueOf(compressed.length));
            headerMap.put("x-log-bodyrawsize", String.valueOf(bytes.length));
            //本次请求的签名
            headerMap.put("Authorization", authorization);
            //参与签名的属性
            headerMap.put("Content-Type", "application/x-protobuf");
            headerMap.put("x-log-apiversion", "0.6.0");
            headerMap.put("x-log-compresstype", "lz4");
            headerMap.put("x-log-signaturemethod", "hmac-sha1");
            //不参与签名，剩余的几个属性
            headerMap.put("Host", logConfig.host);
            headerMap.put("accept", "*/*");
            headerMap.put("Accept-Encoding", "identity");

            headerMap.put("is_sdk_debug", "1");

            // No user-agent header is set when the helper returns null or an empty string.
            String userAgent = UserAgentHelper.getInstance().getUserAgent(logConfig.host);
            //add user agent
            if (!TextUtils.isEmpty(userAgent)) {
                headerMap.put("user-agent", userAgent);
            }

            // This path must match the /putrecords/project/logStore resource that was signed
            // above.
            String url = "https://" + logConfig.host + "/putrecords" + "/" + logConfig.project + "/" + logConfig.logStore;
            int status = networkClient.post(url, null, headerMap, compressed);
            return status >= 200 && status <= 300;
        } catch (Exception e) {
            TapADLogger.w("log cl error:" + e.getMessage());
            return false;
        }
    }
}
