package com.tapsdk.tapad.loader;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;
import android.util.Pair;

import com.tapsdk.tapad.TapAdLocation;
import com.tapsdk.tapad.TapAdManager;

/** Keeps the location sent with bid requests, with the time it was taken. */
public class AdLocationManager {
  private static final AdLocationManager instance = new AdLocationManager();
  private volatile Pair<TapAdLocation, Long> location;

  public static AdLocationManager getInstance() {
    return instance;
  }

  /** Takes the newest last known location of the enabled providers; without permission none. */
  public void startLocation() {
    Context context = TapAdManager.get().appContext;
    if (!granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
        && !granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
      return;
    }
    LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    Location newest = null;
    for (String provider : manager.getProviders(true)) {
      Location last = manager.getLastKnownLocation(provider);
      if (last != null && (newest == null || last.getTime() > newest.getTime())) {
        newest = last;
      }
    }
    if (newest != null) {
      TapAdLocation tapAdLocation = new TapAdLocation();
      tapAdLocation.latitude = newest.getLatitude();
      tapAdLocation.longitude = newest.getLongitude();
      location = new Pair<>(tapAdLocation, newest.getTime());
    }
  }

  public void setLocation(TapAdLocation tapAdLocation) {
    location = new Pair<>(tapAdLocation, System.currentTimeMillis());
  }

  /** The location and the time it was taken, or null when none is known. */
  public Pair<TapAdLocation, Long> getLocation() {
    return location;
  }

  private static boolean granted(Context context, String permission) {
    return context.checkPermission(permission, Process.myPid(), Process.myUid())
        == PackageManager.PERMISSION_GRANTED;
  }
}
