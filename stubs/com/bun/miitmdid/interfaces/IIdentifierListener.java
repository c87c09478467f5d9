package com.bun.miitmdid.interfaces;

/** Plain stand-in for the device OAID SDK's callback (see MdidSdkHelper). */
public interface IIdentifierListener {
  void OnSupport(boolean isSupport, IdSupplier supplier);
}
