package com.tapsdk.tapad;

public class UserAction {
  public int actionType;
  /** Milliseconds since the epoch. */
  public long actionTime;
  public long amount;
  public int winStatus;
}
