/*
 * Checks that LicenceCheckThread.checkLicence refuses an empty licence string and a licence whose
 * signature does not verify, each with a different numbered server message.
 */
package telnebex.server.service;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import telnebex.server.translation.ServerTranslation;

public class LicenceCheckThreadTest {

  /**
   * Returns the message of the exception that checkLicence throws; if the licence is accepted,
   * fail ends the test, so the null return is never reached.
   */
  private String refusal(String signature) {
    try {
      new LicenceCheckThread().checkLicence(signature);
    } catch (Exception e) {
      return e.getMessage();
    }
    fail("licence accepted: " + signature);
    return null;
  }

  @Test
  public void refusesAMissingLicence() {
    assertTrue(refusal("").contains(ServerTranslation.translate(101)));
  }

  @Test
  public void refusesAForgedSignature() {
    // A well-formed DSA signature (SEQUENCE of two INTEGERs) that the supplier's key did not make.
    String forged = "2099-12-31:302C021412345678901234567890123456789012345678900214"
        + "1234567890123456789012345678901234567890";
    // The licence text is a date, a colon and hex digits for the signature; the refusal must carry
    // message 102, not the message 101 given for an empty string.
    assertTrue(refusal(forged).contains(ServerTranslation.translate(102)));
  }
}
