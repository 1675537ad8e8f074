/*
 * Builds a self-closing desc element from the variables and the polygon flag. It throws a
 * translated message when the variables are blank.
 */
package telnebex.server.analysis;

import telnebex.api.utils.StringUtils;
import telnebex.server.translation.ServerTranslation;

public class DescriptiveOp extends Descriptive {
  public String getCommand() throws Exception {
    if(StringUtils.isWhitespace(get_variables())) { 
      throw new Exception(ServerTranslation.translate(35));
    }
    // Reading get_polygon here means an unset flag fails at this point. A true flag adds
    // polygon='on', so variables a b give <desc vars='a b' polygon='on'/>.
    return "<desc vars='"+escapeAttribute(get_variables())+"'"
                  + (((get_polygon())) ? " polygon='on'" : "") +
                  "/>";
  }

  /**
   * Uses the same per-character escaping as the other command builders in this package; for
   * example, <x> becomes &lt;x&gt;.
   */
  private static String escapeAttribute(String s) {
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
