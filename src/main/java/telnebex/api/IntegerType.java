/*
 * Integer parameter type: gives "int" as the Java type, "Integer.parseInt" as the text of the
 * parse call, and "0" as the default.
 */
package telnebex.api;

import java.net.URL;

import telnebex.rdf.RDFDB;

/**
 * An integer value.
 */
public class IntegerType extends Type {

    public IntegerType(RDFDB db, URL id) throws Exception {
        super(db, id);
    }

    public String getJavaSimpleType() {
        return "int";
    }

    public String getStringToTypeOp() {
        return "Integer.parseInt";
    }

    public String getDefaultValue() {
        return "0";
    }
}
