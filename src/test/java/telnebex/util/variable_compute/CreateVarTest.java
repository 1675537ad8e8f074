/*
 * Checks that CreateVar.createXMLfromArithmetic turns arithmetic into createVar XML. The
 * substitution c gets its own createVar ahead of the target variable v, and each term of a sum
 * becomes an exprPart. A bad term, or substitutions that refer to each other, raise
 * MalformedInputException with their own messages.
 */
package telnebex.util.variable_compute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import org.junit.Test;

public class CreateVarTest {

  @Test
  public void expressionBecomesCreateVarXml() throws Exception {
    Hashtable substitutions = new Hashtable();
    substitutions.put("c", "a.F1 / 2");
    // c is not written inline: the expression keeps a varRef named c, and c's definition a.F1 / 2
    // becomes a.F1 followed by a divide by 2; inside the brackets, minus c is written as a plus
    // part, the constant -1 multiplied by c.
    String xml = CreateVar.createXMLfromArithmetic(new String[] {"a.F1 + 2.5*(b.F1 - c)"},
        new String[] {"v"}, new String[] {"V"}, substitutions);
    assertEquals("<createVar name='c' label='' type='numeric'>\n<exprPart sign='plus'>\n<varRef op='is' name='a.F1'/>\n"
        + "<constant op='divide' value='2' />\n</exprPart>\n</createVar>\n"
        + "<createVar name='v' label='V' type='numeric'>\n<exprPart sign='plus'>\n<varRef op='is' name='a.F1'/>\n</exprPart>\n"
        + "<exprPart sign='plus'>\n<constant op='is' value='2.5' />\n<subExpr op='multiply'>\n"
        + "<exprPart sign='plus'>\n<varRef op='is' name='b.F1'/>\n</exprPart>\n"
        + "<exprPart sign='plus'>\n<constant value='-1' op='is'/>\n<varRef op='multiply' name='c'/>\n</exprPart>\n"
        + "</subExpr>\n</exprPart>\n</createVar>\n", xml);
  }

  @Test
  public void syntaxErrorIsReported() {
    try {
      // The ? is not a valid term, and it is named in the message.
      CreateVar.createXMLfromArithmetic(new String[] {"a.F1 + ?"}, new String[] {"v"}, new String[] {"V"}, new Hashtable());
      fail();
    } catch (MalformedInputException e) {
      assertEquals("Not a valid term in the expression: ?", e.getMessage());
    }
  }

  @Test
  public void cyclicSubstitutionIsReported() {
    Hashtable substitutions = new Hashtable();
    // x refers to y and y refers to x, so expanding x meets x again inside its own definition.
    substitutions.put("x", "y + 1");
    substitutions.put("y", "x * 2");
    try {
      CreateVar.createXMLfromArithmetic(new String[] {"x + 1"}, new String[] {"v"}, new String[] {"V"}, substitutions);
      fail();
    } catch (MalformedInputException e) {
      assertEquals("Unexpected x in the expression", e.getMessage());
    }
  }
}
