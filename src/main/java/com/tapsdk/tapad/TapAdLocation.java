/*
 * A point as latitude and longitude, set by the host or the library.
 */
package com.tapsdk.tapad;

public class TapAdLocation {
  public double latitude;
  public double longitude;
}
