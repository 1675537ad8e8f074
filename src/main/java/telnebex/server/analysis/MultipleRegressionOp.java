/*
 * Builds the multReg command string from the dependent and independent variables, adding method,
 * missDel, pIn and pOut attributes only when they are set.
 */
package telnebex.server.analysis;

import telnebex.api.utils.StringUtils;
import telnebex.server.translation.ServerTranslation;

public class MultipleRegressionOp extends MultipleRegression {
    /**
     * Return the actual command string for this operation
     */
    @Override
    public String getCommand() throws Exception {
        // Both dependent and independent are required. pIn and pOut are written only when they
        // parse to a number of zero or more: 0.05 is kept as typed, while blank or non-numeric
        // text gives NaN, fails the comparison and is dropped.
        if (StringUtils.isWhitespace(get_dependent()) || StringUtils.isWhitespace(get_independent()))
            throw new Exception(ServerTranslation.translate(35));
        else return "<multReg dep='"+get_dependent()+"' indeps='"+get_independent()+"'"+
        (!StringUtils.isWhitespace(_method)?" method='"+_method+"'":"")+
        (!StringUtils.isWhitespace(_missing)?" missDel='"+_missing+"'":"")+
        (getPin()>=0.0?" pIn='"+_pin+"'":"")+
        (getPout()>=0.0?" pOut='"+_pout+"'":"")+
        "/>";
    }

}
