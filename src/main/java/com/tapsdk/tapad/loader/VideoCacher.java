/*
 * Downloads the first video of an ad's material into a local cache file and records its path on
 * the ad. The Observable from cacheVideo runs the cache check and the download on the subscribing
 * thread. It emits the cached file path, or an empty string when nothing was cached. A map step
 * then writes that string into the same AdInfo's cachedVideoUri before passing the AdInfo on.
 */
package com.tapsdk.tapad.loader;

import com.tapsdk.tapad.internal.cache.CacheFileManager;
import com.tapsdk.tapad.internal.utils.CachePathUtils;
import com.tapsdk.tapad.internal.utils.FileNameUtils;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.IOException;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Function;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

//视频缓存
public class VideoCacher {

    /**
     * The rejections and download problems handled inside emit an empty string instead of an
     * error, so subscribers still receive the AdInfo with cachedVideoUri set to "".
     */
    public Observable<AdInfo> cacheVideo(AdInfo adInfo) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) {
                TapADLogger.d("CacheVideo Begin to cache video");
                // A missing material, material type 1 or an empty video list means there is
                // nothing to cache. Only the first list entry is used below.
                if (adInfo.materialInfo == null || adInfo.materialInfo.materialType == 1 || adInfo.materialInfo.videoInfoList.size() == 0) {
                    e.onNext("");
                    e.onComplete();
                    return;
                }
                String videoUrl = adInfo.materialInfo.videoInfoList.get(0).videoUrl;
                String cacheFileName = FileNameUtils.getFileNameFromUrl(videoUrl);
                TapADLogger.d("CacheVideo  cache file name:" + cacheFileName);
                // Only names containing "mp4" anywhere are cached, so clip.mp4 passes and
                // clip.m3u8 is rejected.
                if (!cacheFileName.contains("mp4")) {
                    TapADLogger.e("CacheVideo Cache fail This File doesn't support cache");
                    e.onNext("");
                    e.onComplete();
                    return;
                }
                String cacheFolderPath = CachePathUtils.getCacheFolderPath(videoUrl);
                String filePath = CacheFileManager.getCachedFilePath(cacheFolderPath, cacheFileName);
                TapADLogger.e("CacheVideo check cache exists result:" + filePath);
                // A non-empty path means the file is already cached, so it is reused without a
                // network request.
                if (filePath.length() > 0) {
                    e.onNext(filePath);
                    e.onComplete();
                    return;
                }
                OkHttpClient httpClient = new OkHttpClient.Builder().build();
                Request request = new Request.Builder().url(videoUrl).build();
                // The call is synchronous, and try-with-resources closes the response on every
                // path out of this block.
                try (Response res = httpClient.newCall(request).execute()) {
                    if (!res.isSuccessful() || res.body() == null) {
                        TapADLogger.e("CacheVideo failed to download file:");
                        e.onNext("");
                        e.onComplete();
                        return;
                    }
                    String contentLengthValue = res.header("Content-Length");
                    double contentLength;
                    if (contentLengthValue != null) {
                        // A non-numeric header throws NumberFormatException, which the outer
                        // Throwable catch turns into an empty result.
                        contentLength = Double.parseDouble(contentLengthValue);
                    } else {
                        contentLength = 0;
                    }
                    // The limit is 104857600 bytes, that is 100 × 1024 × 1024. A missing header
                    // counts as 0 and is rejected too, so a response without Content-Length is not
                    // cached.
                    if (contentLength <= 0 || contentLength > 104857600) {
                        TapADLogger.e("CacheVideo fail content length is " + (contentLength == 0 ? 0 : "too large"));
                        e.onNext("");
                        e.onComplete();
                        return;
                    }
                    try {
                        // The whole body is read into memory before it is written, and the size
                        // check above bounds that buffer.
                        String cacheFile = CacheFileManager.saveToCache(res.body().bytes(), cacheFolderPath, cacheFileName);
                        TapADLogger.e("CacheVideo Cache success");
                        e.onNext(cacheFile);
                        e.onComplete();
                    } catch (IOException exception) {
                        TapADLogger.e("CacheVideo Cache fail " + exception);
                        e.onNext("");
                        e.onComplete();
                    }
                } catch (Throwable t) {
                    e.onNext("");
                    e.onComplete();
                } finally {
                    // always finish with an empty result, even after an earlier completion
                    e.onNext("");
                    e.onComplete();
                }
            }
        }).map(new Function<String, AdInfo>() {
            @Override
            public AdInfo apply(String s) {
                // This mutates and returns the caller's own AdInfo object rather than a new one.
                adInfo.cachedVideoUri = s;
                return adInfo;
            }
        });
    }
}
