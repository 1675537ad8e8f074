/*
 * Stand-in for the licence library's hex helper (com.websina, not served by any package registry).
 * Written from its caller, LicenceCheckThread.
 */
package com.websina.util;

public class ByteHex {

  /**
   * Bytes of a hexadecimal text, two digits a byte.
   */
  public static byte[] convert(String hex) {
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return bytes;
  }
}
