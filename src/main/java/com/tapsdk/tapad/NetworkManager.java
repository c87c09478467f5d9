/*
 * Keeps one NetworkClient per name, built on the first request for that name and reused
 * afterwards. All clients share a single OkHttpClient. The name "AdMaterial" gets the material
 * base URL, and every other name gets the ad service base.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.internal.network.NetworkClient;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * The named network clients: "TapAdSDK" for the ad service, "AdMaterial" for APK details. Each is
 * built on first use.
 */
public class NetworkManager {
  private static final NetworkManager instance = new NetworkManager();
  /**
   * Name to client. It is only read or written inside the synchronized getClient, which keeps a
   * plain HashMap consistent across threads.
   */
  private final Map<String, NetworkClient> clients = new HashMap<>();
  private OkHttpClient httpClient;

  public static NetworkManager getInstance() {
    return instance;
  }

  public synchronized NetworkClient getClient(String name) {
    NetworkClient client = clients.get(name);
    if (client == null) {
      // Made once and handed to every client, so all names share one connection pool and
      // dispatcher.
      if (httpClient == null) {
        httpClient = new OkHttpClient();
      }
      NetworkClient.NetworkClientBuilder builder = new NetworkClient.NetworkClientBuilder();
      builder.setBaseUrl("AdMaterial".equals(name) ? "https://adn.adservice.example/material/apk/"
          : "https://adn.adservice.example");
      builder.setHttpClient(httpClient);
      client = builder.build();
      clients.put(name, client);
    }
    return client;
  }
}
