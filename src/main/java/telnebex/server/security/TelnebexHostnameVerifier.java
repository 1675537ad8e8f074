/*
 * Delegates hostname checks to the platform default verifier and rejects every host when there is
 * none, or when that default is itself this class.
 */
package telnebex.server.security;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class TelnebexHostnameVerifier implements HostnameVerifier {
  /**
   * Captured once at class initialization, so a default installed later, including this class, is
   * not seen until the class is reloaded.
   */
  private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();
  public TelnebexHostnameVerifier() {    
  }
  @Override  
  public boolean verify(String hostname, SSLSession session) {
    if (PLATFORM_VERIFIER == null || PLATFORM_VERIFIER instanceof TelnebexHostnameVerifier) {
      return false;
    }
    return PLATFORM_VERIFIER.verify(hostname, session);
  }
}
