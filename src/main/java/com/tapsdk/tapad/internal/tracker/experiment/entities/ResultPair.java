/*
 * Holds two values of any types together, fixed once made through create.
 */
package com.tapsdk.tapad.internal.tracker.experiment.entities;

public class ResultPair<F, S> {
  public final F first;
  public final S second;

  private ResultPair(F first, S second) {
    this.first = first;
    this.second = second;
  }

  public static <F, S> ResultPair<F, S> create(F first, S second) {
    return new ResultPair<>(first, second);
  }
}
