package com.tapsdk.tapad.internal.logging.core.util;

import net.jpountz.lz4.LZ4Factory;

public class Lz4Compressor {
  /** One raw LZ4 block; the reader needs the raw size to decompress it. */
  public static byte[] compress(byte[] data) {
    return LZ4Factory.fastestInstance().fastCompressor().compress(data);
  }
}
