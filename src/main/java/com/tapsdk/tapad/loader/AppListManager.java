package com.tapsdk.tapad.loader;

import android.content.pm.PackageInfo;

import com.tapsdk.tapad.TapAdManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Observable;

/** Reads the installed apps' package names and keeps the last list read. */
public class AppListManager {
  private static final AppListManager instance = new AppListManager();
  private volatile String[] appList = new String[0];

  public static AppListManager getInstance() {
    return instance;
  }

  /** Emits the installed package names, or an empty list when reading them is not allowed. */
  public Observable<List<String>> loadAppList(final boolean allowed) {
    return Observable.fromCallable(new Callable<List<String>>() {
      @Override public List<String> call() {
        List<String> names = new ArrayList<>();
        if (allowed) {
          for (PackageInfo info : TapAdManager.get().appContext.getPackageManager()
              .getInstalledPackages(0)) {
            names.add(info.packageName);
          }
        }
        appList = names.toArray(new String[0]);
        return names;
      }
    });
  }

  public String[] getAppList() {
    return appList;
  }
}
