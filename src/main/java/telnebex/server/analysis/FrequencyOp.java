/*
 * Builds the freq command string from the variable list, adding addEmptyCategories='on' only when
 * that flag was set true; a blank variable list is rejected with translated message 35.
 */
package telnebex.server.analysis;

import telnebex.api.utils.StringUtils;
import telnebex.server.translation.ServerTranslation;

public class FrequencyOp extends Frequency { 
    /**
     * Return the actual command string for this operation
     */
    @Override
    public String getCommand() throws Exception {
        if (StringUtils.isWhitespace(get_variables()))
            throw new Exception(ServerTranslation.translate(35));
        else return 
        "<freq vars='"+get_variables()+"'"+
        (get_addEmptyCategories()?" addEmptyCategories='on'":"")+
        "/>";
    } 
}
