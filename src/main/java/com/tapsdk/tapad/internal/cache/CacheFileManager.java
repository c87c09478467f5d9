package com.tapsdk.tapad.internal.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Files kept in cache folders. */
public class CacheFileManager {
  /** The path of the cached file, "" when it is not there or empty. */
  public static String getCachedFilePath(String folder, String fileName) {
    File file = new File(folder, fileName);
    return file.isFile() && file.length() > 0 ? file.getPath() : "";
  }

  /** Writes the bytes to the folder under the name and returns the file's path. */
  public static String saveToCache(byte[] bytes, String folder, String fileName)
      throws IOException {
    File dir = new File(folder);
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("cannot create " + folder);
    }
    File file = new File(dir, fileName);
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(bytes);
    }
    return file.getPath();
  }
}
