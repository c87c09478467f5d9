package com.tapsdk.tapad.internal.network;

/** The service's JSON envelope. */
public class ResponseBean<T> {
  public T data;
}
