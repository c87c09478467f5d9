/*
 * Turns bytes into storable text and back. decryptFromString reverses encryptToString only when
 * both receive the same key text.
 */
package com.tapsdk.tapad.internal.security.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM under the SHA-256 of the key text; the text form is Base64 of the 12-byte IV and the
 * ciphertext. A wrong key or damaged text throws.
 */
public class CipherUtils {
  private static final String TRANSFORMATION = "AES/GCM/NoPadding";

  public static String encryptToString(byte[] data, String key) {
    try {
      byte[] iv = new byte[12];
      // A new random IV for every call, so the same data and key give different text each time.
      // Reusing an IV under one GCM key would break its secrecy.
      new SecureRandom().nextBytes(iv);
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      // The 128-bit authentication tag is appended by doFinal. For example, 10 bytes of data
      // become 12 + 10 + 16 = 38 bytes, which is 52 Base64 characters.
      cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(128, iv));
      byte[] encrypted = cipher.doFinal(data);
      byte[] out = new byte[iv.length + encrypted.length];
      System.arraycopy(iv, 0, out, 0, iv.length);
      System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
      return Base64.encodeToString(out, Base64.NO_WRAP);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  public static byte[] decryptFromString(String text, String key) {
    try {
      byte[] in = Base64.decode(text, Base64.NO_WRAP);
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      // The IV is read back from the first 12 decoded bytes, and the ciphertext with its tag
      // starts at offset 12.
      cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(128, in, 0, 12));
      return cipher.doFinal(in, 12, in.length - 12);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  private static SecretKeySpec secretKey(String key) throws GeneralSecurityException {
    // SHA-256 always yields 32 bytes, so any key text becomes an AES-256 key.
    return new SecretKeySpec(MessageDigest.getInstance("SHA-256")
        .digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
  }
}
