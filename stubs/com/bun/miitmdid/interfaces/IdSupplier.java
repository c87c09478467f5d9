package com.bun.miitmdid.interfaces;

/** Plain stand-in for the device OAID SDK's id supplier (see MdidSdkHelper). */
public interface IdSupplier {
  String getOAID();
}
