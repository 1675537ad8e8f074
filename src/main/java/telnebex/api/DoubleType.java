/*
 * Double parameter type: gives "double" as the Java type, "Double.parseDouble" as the text of the
 * parse call, and "0" as the default.
 */
package telnebex.api;

import java.net.URL;

import telnebex.rdf.RDFDB;

/**
 * A double value.
 */
public class DoubleType extends Type {

    public DoubleType(RDFDB db, URL id) throws Exception {
        super(db, id);
    }

    public String getJavaSimpleType() {
        return "double";
    }

    public String getStringToTypeOp() {
        return "Double.parseDouble";
    }

    public String getDefaultValue() {
        return "0";
    }
}
