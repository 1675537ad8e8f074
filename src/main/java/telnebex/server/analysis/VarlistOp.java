/*
 * Builds a varList element naming all variables, adding varDetails='yes' when details is set, and
 * rejects blank variables.
 */
package telnebex.server.analysis;

import telnebex.api.utils.StringUtils;
import telnebex.server.translation.ServerTranslation;

public class VarlistOp extends Varlist { 


	public String getCommand() throws Exception {
		if (StringUtils.isWhitespace(get_variables())) {
			throw new Exception(ServerTranslation.translate(35));
		}

		return "<varList" +
					" vars='" + get_variables() +"'" + (get_details() ? " varDetails='yes'" : "") +
				"/>";
	}

}
