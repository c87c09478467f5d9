/*
 * Looks up APK details by ID through the AdMaterial network client and emits them only when the
 * response carries them.
 */
package com.tapsdk.tapad.loader;

import com.tapsdk.tapad.NetworkManager;
import com.tapsdk.tapad.internal.network.ResponseBean;
import com.tapsdk.tapad.internal.network.type.TypeReference;
import com.tapsdk.tapad.model.entities.ApkInfoData;
import com.tapsdk.tapad.model.entities.ApkInfoDetails;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

public class AdMaterialLoader {
  /**
   * Completes with no item, rather than an error, when the response has no data or no details, so
   * subscribers must handle an empty stream.
   */
  public Observable<ApkInfoDetails> fetchApkInfo(String apkId) {
    return NetworkManager.getInstance()
        .getClient("AdMaterial")
        .get(new TypeReference<ResponseBean<ApkInfoData>>(){}, apkId)
        .flatMap(new Function<ResponseBean<ApkInfoData>, ObservableSource<ApkInfoDetails>>() {
          @Override public ObservableSource<ApkInfoDetails> apply(ResponseBean<ApkInfoData> responseBean) {
            // Maps a response to its details, or to an empty result when it carries no data.
            if (null != responseBean.data && null != responseBean.data.details) {
              return Observable.just(responseBean.data.details);
            }

            return Observable.empty();
          }
        });
  }
}
