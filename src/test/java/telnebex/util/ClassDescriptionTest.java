/*
 * Checks the class lookups in ClassDescription. A parent class resolves through its children to
 * the last one, and an unknown name resolves to itself with no child. JNDI names come out for
 * known EJB names, and an unknown name gives an empty string.
 */
package telnebex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ClassDescriptionTest {

  @Test
  public void parenthoodResolvesToTheLastChild() {
    assertEquals("Study2", ClassDescription.getLastChild("Dataset"));
    assertEquals("Unknown", ClassDescription.getLastChild("Unknown"));
    assertNull(ClassDescription.getChild("Unknown"));
  }

  @Test
  public void jndiNamesFollowTheChain() {
    assertEquals("aAgreementEJB", ClassDescription.getJNDIName("AgreementEJB"));
    assertEquals("", ClassDescription.getJNDIName("NoSuchEJB"));
  }
}
