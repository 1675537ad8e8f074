package telnebex.server.security;

import java.security.Security;

import sun.security.provider.Sun;

/**
 * Set of utility methods to register/deregister crypto providers
 * with the JVM.
 */
public class SecurityProvider  {

  public SecurityProvider() {
  }

  /**
   * Convenience method, adds the sun provider
   */
  public static void add() {
    // Appends the Sun provider at lowest priority; nothing changes if a provider of that name is
    // already installed.
    Security.addProvider(new Sun());
  }

  /**
   * Convenience method, deletes the sun provider
   */
  public static void remove() {
    Security.removeProvider(new Sun().getName());
  }
}
