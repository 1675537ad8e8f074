/*
 * Boolean parameter type: gives "boolean" as the Java type, "Boolean.parseBoolean" as the text of
 * the parse call, and "false" as the default.
 */
package telnebex.api;

import java.net.URL;

import telnebex.rdf.RDFDB;

/**
 * A boolean value ("true"/"false").
 */
public class BooleanType extends Type {

    public BooleanType(RDFDB db, URL id) throws Exception {
        super(db, id);
    }

    public String getJavaSimpleType() {
        return "boolean";
    }

    public String getStringToTypeOp() {
        return "Boolean.parseBoolean";
    }

    public String getDefaultValue() {
        return "false";
    }
}
