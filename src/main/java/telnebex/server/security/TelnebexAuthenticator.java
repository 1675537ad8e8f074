/*
 * Supplies java.net authentication with the web download id and password from TelnebexProperties,
 * read afresh on every request.
 */
package telnebex.server.security;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import telnebex.server.configuration.TelnebexProperties;

public class TelnebexAuthenticator extends Authenticator {
  @Override
  
  protected PasswordAuthentication getPasswordAuthentication() {
    return new PasswordAuthentication(getUsername(), getPassword());
  }

  private String getUsername() {
    return TelnebexProperties.getWebDownloadID();
  }

  private char[] getPassword() {
    return TelnebexProperties.getWebDownloadPwd().toCharArray();
  }
}
