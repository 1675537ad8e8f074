/*
 * Builds a self-closing dataList element from the variables and the optional unique setting. It
 * throws a translated message when the variables are blank.
 */
package telnebex.server.analysis;

import telnebex.api.utils.StringUtils;
import telnebex.server.translation.ServerTranslation;

public class DatalistOp extends Datalist {
  public String getCommand() throws Exception {
    if(StringUtils.isWhitespace(get_variables())) { 
      throw new Exception(ServerTranslation.translate(35));
    }
    // The unique value is written under the attribute name listMode. Variables v1 with unique y
    // give <dataList vars='v1' listMode='y'/>, and a blank unique leaves the attribute out.
    return "<dataList vars='"+escapeAttribute(get_variables())+"'"
                  + ((!StringUtils.isWhitespace(get_unique())) ? " listMode='" + escapeAttribute(get_unique()) + "'" : "") +
                  "/>";
  }

  /**
   * Each of &, <, >, ' and " becomes its entity, so a value such as a'b cannot end the
   * single-quoted attribute early.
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
