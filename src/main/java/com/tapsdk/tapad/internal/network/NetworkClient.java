/*
 * Each call joins the base URL and a path, adds query parameters and headers, and runs the request
 * synchronously. It answers in three forms: the bare status code, a protobuf BidResponse, or JSON
 * parsed by Gson into the type a TypeReference captures. The protobuf and JSON forms go through
 * execute, which rejects any non-2xx answer. They are wrapped in Observable.fromCallable, so
 * nothing is sent until subscription, and the call runs on the subscribing thread.
 */
package com.tapsdk.tapad.internal.network;

import com.google.gson.Gson;
import com.tapsdk.tapad.internal.network.type.TypeReference;
import com.tapsdk.tapad.model.entities.BidRequest;
import com.tapsdk.tapad.model.entities.BidResponse;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Calls one service: each path is appended to the base URL. The observables are cold: the call is
 * made on subscribe, and a non-2xx answer is an error.
 */
public class NetworkClient {
  /**
   * The media type for requestJson bodies, sent as UTF-8.
   */
  private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
  private final Gson gson = new Gson();
  private final String baseUrl;
  private final OkHttpClient httpClient;

  private NetworkClient(String baseUrl, OkHttpClient httpClient) {
    this.baseUrl = baseUrl;
    this.httpClient = httpClient;
  }

  public static class NetworkClientBuilder {
    private String baseUrl = "";
    private OkHttpClient httpClient;

    public NetworkClientBuilder setBaseUrl(String baseUrl) {
      this.baseUrl = baseUrl;
      return this;
    }

    public NetworkClientBuilder setHttpClient(OkHttpClient httpClient) {
      this.httpClient = httpClient;
      return this;
    }

    public NetworkClient build() {
      // Without a supplied client, each NetworkClient gets its own OkHttpClient.
      return new NetworkClient(baseUrl, httpClient != null ? httpClient : new OkHttpClient());
    }
  }

  /** Posts the bytes at once and returns the HTTP status. */
  public int post(String url, Map<String, String> params, Map<String, String> headers, byte[] body)
      throws IOException {
    // Unlike execute, this post does not throw on non-2xx answers. Only transport failures throw,
    // so callers must check the code themselves.
    Request request = newRequest(url, params, headers)
        .post(RequestBody.create(body, contentType(headers))).build();
    // Closing the response frees its connection for reuse.
    try (Response response = httpClient.newCall(request).execute()) {
      return response.code();
    }
  }

  /** Posts the request as protobuf and parses the protobuf answer. */
  public Observable<BidResponse> post(final String path, final Map<String, String> params,
      final Map<String, String> headers, final BidRequest bidRequest) {
    // Each subscription sends a new request, and bidRequest is serialized only at that moment.
    return Observable.fromCallable(new Callable<BidResponse>() {
      @Override public BidResponse call() throws IOException {
        return BidResponse.parseFrom(execute(newRequest(path, params, headers)
            .post(RequestBody.create(bidRequest.toByteArray(), contentType(headers)))));
      }
    });
  }

  public <T> Observable<T> get(TypeReference<T> type, String path) {
    return json(type, newRequest(path, null, null).get());
  }

  /** Posts the JSON body and parses the JSON answer. */
  public <T> Observable<T> requestJson(TypeReference<T> type, String path,
      Map<String, String> query, Map<String, String> headers, JSONObject body) {
    return json(type, newRequest(path, query, headers)
        .post(RequestBody.create(body.toString(), JSON)));
  }

  private <T> Observable<T> json(final TypeReference<T> type, final Request.Builder request) {
    return Observable.fromCallable(new Callable<T>() {
      @Override public T call() throws IOException {
        // The body is decoded as UTF-8 whatever charset the answer declares. A mismatch between
        // the JSON and the type makes Gson throw inside the Observable.
        return gson.fromJson(new String(execute(request), StandardCharsets.UTF_8), type.getType());
      }
    });
  }

  private byte[] execute(Request.Builder request) throws IOException {
    try (Response response = httpClient.newCall(request.build()).execute()) {
      if (!response.isSuccessful()) {
        throw new IOException("HTTP " + response.code() + " " + response.request().url());
      }
      // The body is read fully before the try block closes the response. Reading it after the
      // close would fail.
      return response.body().bytes();
    }
  }

  private Request.Builder newRequest(String path, Map<String, String> params,
      Map<String, String> headers) {
    // Plain string concatenation, so the base and the path must supply exactly one slash between
    // them. A malformed result makes HttpUrl.get throw IllegalArgumentException.
    HttpUrl.Builder url = HttpUrl.get(baseUrl + path).newBuilder();
    if (params != null) {
      for (Map.Entry<String, String> entry : params.entrySet()) {
        // addQueryParameter percent-encodes each key and value.
        url.addQueryParameter(entry.getKey(), entry.getValue());
      }
    }
    Request.Builder builder = new Request.Builder().url(url.build());
    if (headers != null) {
      for (Map.Entry<String, String> entry : headers.entrySet()) {
        // header replaces any earlier value of the same name.
        builder.header(entry.getKey(), entry.getValue());
      }
    }
    return builder;
  }

  private static MediaType contentType(Map<String, String> headers) {
    // The body's media type comes from the Content-Type entry in the headers. Without that entry
    // it is null, and the body carries no type of its own.
    String type = headers == null ? null : headers.get("Content-Type");
    return type == null ? null : MediaType.parse(type);
  }
}
