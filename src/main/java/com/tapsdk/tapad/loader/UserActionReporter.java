/*
 * Builds a JSON report of user actions, together with media, app and device details, and posts it
 * to /user_activities/report through the network client named "TapAdSDK". reportUserActions
 * assembles the request body synchronously when it is called. The returned Observable carries the
 * network call. Its response bean is unwrapped, so subscribers receive the UserActionResult, or
 * only a completion when the response has no data.
 */
package com.tapsdk.tapad.loader;

import com.tapsdk.tapad.NetworkManager;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.UserAction;
import com.tapsdk.tapad.internal.network.NetworkClient;
import com.tapsdk.tapad.internal.network.ResponseBean;
import com.tapsdk.tapad.internal.network.type.TypeReference;
import com.tapsdk.tapad.internal.utils.DeviceIdHelper;
import com.tapsdk.tapad.internal.utils.DeviceUtils;
import com.tapsdk.tapad.model.entities.UserActionResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//用户上报行为
public class UserActionReporter {

    /**
     * Expects a non-null array and config. Null entries are skipped, so an array holding only
     * nulls sends an empty user_action list.
     */
    public Observable<UserActionResult> reportUserActions(UserAction[] userActions, TapAdConfig config) {
        NetworkClient client = NetworkManager.getInstance().getClient("TapAdSDK");
        JSONObject json = new JSONObject();
        // A JSONException stops filling at that point, and the request is still sent with whatever
        // fields were put before it.
        try {
            json.put("api_version", "1");
            JSONObject media = new JSONObject();
            media.put("media_id", config.mMediaId);
            json.put("request_id", UUID.randomUUID());
            JSONObject app = new JSONObject();
            app.put("package_name", DeviceUtils.getPackageName(TapAdManager.get().appContext));
            app.put("app_version", DeviceUtils.getVersionName(TapAdManager.get().appContext));
            // The channel key is left out entirely for a null or empty game channel rather than
            // sent as an empty string.
            if (config.gameChannel != null && config.gameChannel.length() > 0) {
                app.put("channel", config.gameChannel);
            }
            media.put("app", app);
            json.put("media", media);
            JSONObject device = new JSONObject();
            device.put("os_type", 1);
            device.put("os_version", DeviceUtils.getOsVersion());
            device.put("model", DeviceUtils.getDeviceModel());
            device.put("brand", DeviceUtils.getDeviceBrand());
            // Index 0 is used as the width and index 1 as the height.
            int[] screenSizes = DeviceUtils.getScreenSize(TapAdManager.get().appContext);
            device.put("screen_width", screenSizes[0]);
            device.put("screen_height", screenSizes[1]);
            String imei;
            // When phone-state use is allowed, the device IMEI is put whatever it returns.
            // Otherwise the IMEI supplied by the host controller is sent only when it is
            // non-empty.
            if (config.mCustomController.isCanUsePhoneState()) {
                imei = DeviceUtils.getImei(TapAdManager.get().appContext);
                device.put("imei", imei);
            } else {
                imei = config.mCustomController.getDevImei();
                if (imei != null && imei.length() > 0) {
                    device.put("imei", imei);
                }
            }
            device.put("android_id", DeviceUtils.getAndroidId(TapAdManager.get().appContext, config));
            device.put("oaid", "");
            device.put("device_id", DeviceIdHelper.INSTANCE.getDeviceId());
            device.put("taptap_id", "");
            device.put("language", DeviceUtils.getLanguage());
            // Tablets are reported as 2 and all other devices as 1.
            device.put("device_type", DeviceUtils.isPad(TapAdManager.get().appContext) ? 2 : 1);
            device.put("country", DeviceUtils.getCountry());
            device.put("device_name", DeviceUtils.getDeviceName());
            device.put("physical_memory_byte", DeviceUtils.getPhysicalMemory());
            device.put("system_update_time", 0);
            device.put("system_boot_time", 0);
            String tapId = UserIdentityManager.getInstance().getOpenId();
            if (tapId != null && tapId.length() > 0) {
                device.put("tap_open_id", tapId);
            }
            String[] installedApps = AppListManager.getInstance().getAppList();
            // The list is sent as one string in Arrays.toString form, so {"a.b", "c.d"} becomes
            // "[a.b, c.d]" rather than a JSON array.
            if (installedApps.length > 0) {
                device.put("installed_package", Arrays.toString(installedApps));
            }
            json.put("device", device);
            JSONArray acts = new JSONArray();
            for (UserAction action : userActions) {
                if (action == null) {
                    continue;
                }
                // Each action becomes one object with its type, time, amount and win status, added
                // in array order.
                JSONObject j = new JSONObject();
                j.put("action_type", action.actionType);
                j.put("action_time", action.actionTime);
                j.put("amount", action.amount);
                j.put("is_win", action.winStatus);
                acts.put(j);
            }
            json.put("user_action", acts);
        } catch (JSONException e) {
        }
        // Empty header and query maps are passed, and the anonymous TypeReference subclass tells
        // the client to parse the reply as ResponseBean<UserActionResult>.
        return client.requestJson(new TypeReference<ResponseBean<UserActionResult>>() {
                        }, "/user_activities/report",
                new HashMap<>(), new HashMap<>(),
                json).flatMap(new Function<ResponseBean<UserActionResult>, ObservableSource<UserActionResult>>() {
            @Override
            public ObservableSource<UserActionResult> apply(ResponseBean<UserActionResult> userActionResultResponseBean) {
                // Callers see only the data part of the response bean, and nothing when it has none.
                return userActionResultResponseBean.data == null ? Observable.<UserActionResult>empty()
                        : Observable.just(userActionResultResponseBean.data);
            }
        });
    }
}
