/*
 * Stand-in for the licence library's signature check (com.websina, not served by any package
 * registry). Written from its caller, LicenceCheckThread: a real DSA check with java.security.
 */
package com.websina.license;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class SignatureUtil {

  /**
   * True when signature is a DSA signature of text under the X.509-encoded public key.
   */
  public static boolean verify(String text, byte[] signature, byte[] publicKey) throws Exception {
    PublicKey key = KeyFactory.getInstance("DSA").generatePublic(new X509EncodedKeySpec(publicKey));
    Signature dsa = Signature.getInstance("SHA1withDSA");
    dsa.initVerify(key);
    dsa.update(text.getBytes("UTF-8"));
    return dsa.verify(signature);
  }
}
