/*
 * Builds a descBreak element from the first variable and nested breaks for each later variable
 * other than BY, rejecting blank variables.
 */
package telnebex.server.analysis;

import telnebex.api.utils.StringUtils;
import telnebex.server.translation.ServerTranslation;

public class XBreakOp extends StatOp { 


	public String getCommand() throws Exception  {
		if (StringUtils.isWhitespace(get_variables())) {
			throw new Exception(ServerTranslation.translate(35));
		}

		return "<descBreak var='" + getFirstVariable(get_variables()) + "'>" + getBreakVariables(get_variables()) + "</descBreak>";
	}

}
