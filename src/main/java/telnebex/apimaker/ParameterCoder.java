package telnebex.apimaker;

import java.net.URL;

import telnebex.api.Type;
import telnebex.rdf.NSParameter;
import telnebex.rdf.RDFDB;

/**
 * Parameters generate no code of their own. They only add javadoc and signature entries to the
 * method being coded.
 */
public class ParameterCoder extends NSParameter {

    public ParameterCoder(RDFDB db , URL id) throws Exception {

        super(db,id);

    }

    // Utils

    String getRemark() throws Exception {

        return getComment().trim();

    }

    public void code(JavaClass code) throws Exception { }  // no coding for parameter

    // Used when the parameter are listed to document them in java doc

    public void javaDoc(JavaClass code) throws Exception {

        code.param(getShortID(), getRemark());

    }

    // Used when the parameter are listed in methods "add(....)"

    public void param(JavaClass code) throws Exception {

        getRange();
        // The range must be a mapped Type, otherwise ClassCastException is thrown.
        Type range = (Type) getRange();
        String javaType = range.getJavaType();
        // No separator is added; the caller inserts the commas between parameters.
        code.add(javaType+" "+getShortID());

    }

}
