/*
 * Robolectric tests of the codes OaidClient gives from init and fetch, driven through
 * MdidSdkHelper's static deviceOaid and initSdkResult fields. tearDown resets those fields because
 * they outlive each test.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.ContextWrapper;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.tapsdk.tapad.task.oaid.OaidClient;
import com.tapsdk.tapad.task.oaid.OaidResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class OaidClientTest {
  private static final String DEVICE_OAID = MdidSdkHelper.deviceOaid;
  private final OaidClient client = new OaidClient();
  private final Context context = RuntimeEnvironment.getApplication();

  @After public void tearDown() {
    MdidSdkHelper.deviceOaid = DEVICE_OAID;
    MdidSdkHelper.initSdkResult = 1008614;
  }

  /**
   * Reads the result right after initOaid returns, so it gives null unless the listener has run by
   * then.
   */
  private OaidResult init(Context context) {
    final AtomicReference<OaidResult> result = new AtomicReference<>();
    client.initOaid(new OaidClient.OaidInitListener() {
      @Override public void onInitFinished(OaidResult initResult) {
        result.set(initResult);
      }
    }, context);
    return result.get();
  }

  private String[] fetch() {
    // Holds the fetch code as text and the OAID; both stay null if the listener has not run when
    // fetchOaid returns.
    final String[] result = new String[2];
    client.fetchOaid(new OaidClient.OaidFetchListener() {
      @Override public void onOaidFetched(OaidResult fetchResult, String oaid) {
        result[0] = String.valueOf(fetchResult.getCode());
        result[1] = oaid;
      }
    }, context);
    return result;
  }

  @Test public void initLoadsTheSdkAndTheCertificateThenKeepsItsResult() {
    OaidResult first = init(context);

    assertEquals(0, first.getCode());
    // A second init hands back the very same result object, so init keeps its first outcome.
    assertSame(first, init(context));
  }

  @Test public void initWithoutTheCertificateAssetGives1002() {
    // The reported package name is the only difference from the application context, and init
    // answers 1002.
    Context otherApp = new ContextWrapper(context) {
      @Override public String getPackageName() {
        return "com.example.nocert";
      }
    };

    assertEquals(1002, init(otherApp).getCode());
  }

  @Test public void initWithoutAContextGives1004() {
    assertEquals(1004, init(null).getCode());
  }

  @Test public void fetchGivesTheDevicesOaid() {
    init(context);

    String[] fetched = fetch();
    assertEquals("0", fetched[0]);
    assertEquals(DEVICE_OAID, fetched[1]);
  }

  @Test public void anAllZeroOaidGives2005AndNoOaid() {
    init(context);
    // The device value is changed only after init, so it affects the fetch alone.
    MdidSdkHelper.deviceOaid = "00000000-0000-0000-0000-000000000000";

    String[] fetched = fetch();
    assertEquals("2005", fetched[0]);
    assertEquals("", fetched[1]);
  }

  @Test public void anUnexpectedInitSdkCodeGives2001() {
    init(context);
    MdidSdkHelper.initSdkResult = 1008612;

    assertEquals("2001", fetch()[0]);
  }
}
