/*
 * Turns the variables and the optional missing and type settings into one self-closing corr
 * element. Building is refused with a translated message when the variables are blank.
 */
package telnebex.server.analysis;

import telnebex.api.utils.StringUtils;
import telnebex.server.translation.ServerTranslation;

public class CorrelationOp extends Correlation {
  public String getCommand() throws Exception {
    if(StringUtils.isWhitespace(get_variables())) { 
      throw new Exception(ServerTranslation.translate(35));
    }
    // Attributes come out in the fixed order vars, missDel, type, and a blank setting drops its
    // attribute. For example, variables a b with type p and a blank missing value give <corr
    // vars='a b' type='p'/>.
    return "<corr vars='"+escapeAttribute(get_variables())+"'" +
                  ((!StringUtils.isWhitespace(_missing)) ? " missDel='" + escapeAttribute(_missing) + "'" : "") +
                  ((!StringUtils.isWhitespace(_type)) ? " type='" + escapeAttribute(_type) + "'" : "") + "/>";
  }

  /**
   * Works one character at a time, so existing entity text is escaped again. For example, &amp;
   * becomes &amp;amp;.
   */
  private static String escapeAttribute(String s) {
    // The buffer starts at the input length and grows when an entity adds more characters than it
    // replaces.
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '\'': sb.append("&apos;"); break;
        case '"': sb.append("&quot;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
