package com.tapsdk.tapad.internal.utils;

import android.webkit.WebSettings;

import com.tapsdk.tapad.TapAdManager;

/** The user agent sent to the library's hosts. */
public class UserAgentHelper {
  private static final UserAgentHelper instance = new UserAgentHelper();
  private volatile String userAgent = "";

  public static UserAgentHelper getInstance() {
    return instance;
  }

  /** Reads WebView's default user agent once; call it on the main thread. */
  public void init() {
    if (userAgent.isEmpty()) {
      String agent = WebSettings.getDefaultUserAgent(TapAdManager.get().appContext);
      userAgent = agent == null ? "" : agent;
    }
  }

  /** WebView's user agent for requests to the host, "" before init. */
  public String getUserAgent(String host) {
    return userAgent;
  }

  /** The platform's HTTP agent, for when WebView's is not known. */
  public String getDefaultUserAgent(String host) {
    String agent = System.getProperty("http.agent");
    return agent == null ? "" : agent;
  }
}
