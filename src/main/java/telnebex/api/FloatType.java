/*
 * Float parameter type: gives "float" as the Java type, "Float.parseFloat" as the text of the
 * parse call, and "0" as the default.
 */
package telnebex.api;

import java.net.URL;

import telnebex.rdf.RDFDB;

/**
 * A float value.
 */
public class FloatType extends Type {

    public FloatType(RDFDB db, URL id) throws Exception {
        super(db, id);
    }

    public String getJavaSimpleType() {
        return "float";
    }

    public String getStringToTypeOp() {
        return "Float.parseFloat";
    }

    public String getDefaultValue() {
        return "0";
    }
}
