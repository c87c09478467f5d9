/*
 * Robolectric tests of LogUploader and CrashReporter against RemoteHosts' log service. The service
 * keeps each accepted upload as a map in records and refuses uploads signed with a key other than
 * its mediaKey. Crashes are caused for real by building an AdLoader with a null context on a
 * separate thread. The tests poll for results, because storing, uploading and deleting crash files
 * goes on after that thread ends.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tapsdk.tapad.internal.report.log.LogUploader;
import com.tapsdk.tapad.internal.report.log.crash.CrashReporter;
import com.tapsdk.tapad.loader.AdLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.LogService;
import standin.RemoteHosts;

@RunWith(RobolectricTestRunner.class)
public class LogAndCrashTest {
  private final LogService service = RemoteHosts.logService;

  @Before public void setUp() throws Exception {
    TestSupport.start();
  }

  @After public void tearDown() {
    // Tests that change the shared key put it back here so later uploads succeed.
    service.mediaKey = TestSupport.MEDIA_KEY;
  }

  /**
   * Polls up to 500 times at 10 ms, about 5 s, scanning only records from index after onward so
   * entries from earlier tests are ignored; returns null on timeout.
   */
  private Map<String, String> waitForRecord(String key, int after) throws InterruptedException {
    List<Map<String, String>> records = service.records;
    for (int i = 0; i < 500; i++) {
      for (int j = after; j < records.size(); j++) {
        if (records.get(j).containsKey(key)) {
          return records.get(j);
        }
      }
      Thread.sleep(10);
    }
    return null;
  }

  /**
   * Waits up to about 2 s (200 × 10 ms) for the crash folder to empty and returns how many files
   * remain.
   */
  private static int crashFilesLeft() throws InterruptedException {
    for (int i = 0; i < 200 && TestSupport.crashDir.list().length > 0; i++) {
      Thread.sleep(10);
    }
    return TestSupport.crashDir.list().length;
  }

  /**
   * join waits until the thread has ended with its uncaught exception; storing and uploading the
   * crash may still be running when this returns.
   */
  private static void crashInLibraryCode() throws InterruptedException {
    Thread thread = new Thread(new Runnable() {
      @Override public void run() {
        new AdLoader(null);
      }
    });
    thread.start();
    thread.join();
  }

  @Test public void uploadSendsTheSignedLogWithTheCommonParams() {
    HashMap<String, String> event = new HashMap<>();
    event.put("event", "ad_shown");
    int before = service.records.size();

    assertTrue(LogUploader.getInstance().upload(event));

    Map<String, String> record = service.records.get(before);
    assertEquals("ad_shown", record.get("event"));
    assertEquals("31603045", record.get("sdk_version"));
    assertEquals("com.tapsdk.tapad", record.get("app_package_name"));
    for (String key : new String[] {"device_id", "t_log_id", "md", "os", "network_type", "ram"}) {
      assertTrue(key, record.containsKey(key));
    }
  }

  /**
   * The upload must still be accepted under a locale whose default digits are Arabic-Indic, so the
   * signature must not depend on locale formatting; finally restores the locale for later tests.
   */
  @Test public void uploadIsSignedWithAsciiDigitsWhateverTheDefaultLocale() {
    Locale locale = Locale.getDefault();
    Locale.setDefault(Locale.forLanguageTag("ar-EG-u-nu-arab"));
    try {
      assertTrue(LogUploader.getInstance().upload(new HashMap<String, String>()));
    } finally {
      Locale.setDefault(locale);
    }
  }

  /**
   * A key mismatch makes upload return false and adds no record.
   */
  @Test public void uploadWithASecretTheServiceDoesNotHoldFails() {
    service.mediaKey = "another media's key";
    int before = service.records.size();

    assertFalse(LogUploader.getInstance().upload(new HashMap<String, String>()));
    assertEquals(before, service.records.size());
  }

  @Test public void aLibraryCrashIsStoredUploadedAndRemoved() throws Exception {
    int before = service.records.size();
    crashInLibraryCode();

    Map<String, String> record = waitForRecord("sdk_crash", before);
    assertTrue(record.get("sdk_crash").contains("com.tapsdk.tapad.internal.cache.KeyValueCacheImpl"));
    // The crash text names the library class from the stack trace and the media id 1001 from the
    // config.
    assertTrue(record.get("sdk_crash").contains("mediaId 1001"));
    assertEquals(0, crashFilesLeft());
  }

  @Test public void aCrashOutsideTheLibraryIsNotStored() throws Exception {
    IllegalStateException crash = new IllegalStateException("host app's own fault");
    crash.setStackTrace(new StackTraceElement[] {
        new StackTraceElement("com.example.game.Level", "update", "Level.java", 42)});
    int before = service.records.size();

    CrashReporter.getInstance().uncaughtException(Thread.currentThread(), crash);

    // Waits the full 5 s before getting null, then checks that nothing was written to the crash
    // folder.
    assertEquals(null, waitForRecord("sdk_crash", before));
    assertEquals(0, TestSupport.crashDir.list().length);
  }

  @Test public void aCrashFileLeftByAFailedUploadIsSentLater() throws Exception {
    service.mediaKey = "the service lost the key";
    int before = service.records.size();
    crashInLibraryCode();
    // While the service refuses uploads, the crash file must stay on disk; 300 ms is the time
    // allowed for it to be written.
    Thread.sleep(300);
    assertEquals(1, TestSupport.crashDir.list().length);

    service.mediaKey = TestSupport.MEDIA_KEY;
    CrashReporter.getInstance().uploadCachedCrashesAsync();

    assertTrue(waitForRecord("sdk_crash", before).get("sdk_crash").contains("KeyValueCacheImpl"));
    assertEquals(0, crashFilesLeft());
  }
}
