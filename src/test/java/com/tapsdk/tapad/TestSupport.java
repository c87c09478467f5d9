package com.tapsdk.tapad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import standin.RemoteHosts;

/** Starts the stand-ins and the library as a host app does, and waits on the library's chains. */
public final class TestSupport {
  public static final String MEDIA_KEY = "0123456789abcdef0123456789abcdef-test-material-key";
  /** Where CrashReporter keeps crash files: fixed by the first start in this process. */
  public static File crashDir;

  public static TapAdConfig start() throws Exception {
    RemoteHosts.start();
    RemoteHosts.logService.mediaKey = MEDIA_KEY;
    Application app = RuntimeEnvironment.getApplication();
    if (crashDir == null) {
      crashDir = new File(app.getExternalCacheDir(), "tapad" + File.separator + "crashlog");
    }
    TapAdConfig config = new TapAdConfig();
    config.mMediaId = 1001;
    config.mMediaVersion = "2";
    config.mMediaKey = MEDIA_KEY;
    config.mCustomController = new TapAdCustomController();
    TapAdManager.get().init(app, config);
    return config;
  }

  /** The first value, letting the paused main looper run meanwhile; an error is thrown. */
  public static <T> T await(Observable<T> observable) throws Exception {
    final AtomicReference<T> value = new AtomicReference<>();
    final AtomicReference<Throwable> error = new AtomicReference<>();
    observable.subscribe(new Consumer<T>() {
      @Override public void accept(T t) {
        value.compareAndSet(null, t);
      }
    }, new Consumer<Throwable>() {
      @Override public void accept(Throwable throwable) {
        error.set(throwable);
      }
    });
    for (int i = 0; i < 4000 && value.get() == null && error.get() == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
    if (error.get() != null) {
      throw new Exception(error.get());
    }
    if (value.get() == null) {
      throw new AssertionError("no value in 20 s");
    }
    return value.get();
  }
}
