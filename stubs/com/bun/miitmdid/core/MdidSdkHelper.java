package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.util.UUID;

/**
 * Plain stand-in for the device's OAID SDK, in the layout that OaidClient tries first. The
 * device's OAID is made when the process starts; a test may set it, or what InitSdk returns.
 */
public class MdidSdkHelper {
  /** 1008614: the OAID comes later, on another thread; 1008610: it comes before InitSdk returns. */
  public static volatile int initSdkResult = 1008614;
  public static volatile String deviceOaid = UUID.randomUUID().toString();

  public static int InitSdk(Context context, boolean isLogOn, final IIdentifierListener listener) {
    final IdSupplier supplier = new IdSupplier() {
      @Override public String getOAID() {
        return deviceOaid;
      }
    };
    int result = initSdkResult;
    if (result == 1008610) {
      listener.OnSupport(true, supplier);
    } else if (result == 1008614) {
      new Thread(new Runnable() {
        @Override public void run() {
          listener.OnSupport(true, supplier);
        }
      }).start();
    }
    return result;
  }

  /** Accepts the app's certificate when the text is a PEM X.509 certificate. */
  public static boolean InitCert(Context context, String pem) {
    try {
      CertificateFactory.getInstance("X.509")
          .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.UTF_8)));
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
