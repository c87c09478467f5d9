package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Collections;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Stand-in for the internet, for the tests and the example: one HTTPS server on 127.0.0.1 that
 * the JVM's proxy settings (https.proxyHost/Port) send every HTTPS request to. It tunnels them,
 * shows a certificate for the library's hosts that a trust store of its own vouches for, and
 * hands each request to the service of its Host: the ad service stand-in or the log service
 * replacement. No URL of the library is changed.
 */
public final class RemoteHosts {
  static final String AD_HOST = "adn.adservice.example";
  static final String LOG_HOST = "commercial.logs.example";

  public static final AdService adService = new AdService();
  public static final LogService logService = new LogService();
  private static MockWebServer server;

  /**
   * Starts once per process. Call it before the library builds any HTTP client: OkHttp fixes its
   * trust store when a client is built.
   */
  public static synchronized void start() throws Exception {
    if (server != null) {
      return;
    }
    HeldCertificate root = new HeldCertificate.Builder()
        .certificateAuthority(0).commonName("stand-in root").build();
    HeldCertificate leaf = new HeldCertificate.Builder().commonName(AD_HOST)
        .addSubjectAlternativeName(AD_HOST).addSubjectAlternativeName(LOG_HOST)
        .signedBy(root).build();
    HandshakeCertificates certificates = new HandshakeCertificates.Builder()
        .heldCertificate(leaf, root.certificate()).build();

    // The SUN provider's PKCS12 marks the entry as trusted; the one Robolectric adds does not.
    File trustStore = File.createTempFile("standin-trust", ".p12");
    trustStore.deleteOnExit();
    KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
    keyStore.load(null, null);
    keyStore.setCertificateEntry("standin-root", root.certificate());
    try (OutputStream out = new FileOutputStream(trustStore)) {
      keyStore.store(out, "changeit".toCharArray());
    }

    server = new MockWebServer();
    server.useHttps(certificates.sslSocketFactory(), true);
    // HTTP/1.1 keeps the Host header that routes each request.
    server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
    server.setDispatcher(new Dispatcher() {
      @Override public MockResponse dispatch(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod())) {
          return peek();
        }
        try {
          String host = request.getHeader("Host");
          if (AD_HOST.equals(host)) {
            return adService.dispatch(request);
          } else if (LOG_HOST.equals(host)) {
            return logService.dispatch(request);
          }
          return new MockResponse().setResponseCode(404);
        } catch (Exception e) {
          return new MockResponse().setResponseCode(400).setBody(String.valueOf(e));
        }
      }

      // The server starts TLS inside the tunnel from what peek() answers, so it must say so.
      @Override public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
      }
    });
    server.start(InetAddress.getByName("127.0.0.1"), 0);

    System.setProperty("https.proxyHost", "127.0.0.1");
    System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
    System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
  }
}
