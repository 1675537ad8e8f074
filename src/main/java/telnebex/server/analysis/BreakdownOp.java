/*
 * Builds the XML command text for a breakdown: it requires a dependent value, then places a break
 * element inside a breakdown element. The break element carries the independent values only when
 * they are not blank, and every value goes through escapeAttribute first.
 */
package telnebex.server.analysis;

import telnebex.api.utils.StringUtils;
import telnebex.server.translation.ServerTranslation;

public class BreakdownOp extends StatOp {
  public String getCommand() throws Exception {
    // A dependent value that StringUtils counts as whitespace stops the build with a translated
    // message, so no empty var attribute is emitted.
    if(StringUtils.isWhitespace(get_dependent())) { 
      throw new Exception(ServerTranslation.translate(59));
    }
    // The break element is always present. With dependent x and a blank independent, the result is
    // <breakdown var='x'><break></break></breakdown>.
    return "<breakdown var='" + escapeAttribute(get_dependent()) + "'>"
            + "<break" + ((!StringUtils.isWhitespace(get_independent())) ? " vars='" + escapeAttribute(get_independent()) + "'" : "") + "></break>"
            + "</breakdown>";
  }

  /**
   * Escapes the five XML-reserved characters so that a value is safe inside a single-quoted
   * attribute. For example, a'b becomes a&apos;b.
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
