package telnebex.api;

import java.net.URL;

import telnebex.rdf.RDFDB;

/**
 * No value (the range of a method that returns nothing).
 */
public class VoidType extends Type {

    public VoidType(RDFDB db, URL id) throws Exception {
        super(db, id);
    }

    public int needsFormType() {
        return 0;
    }

    public String getJavaType() {
        return "void";
    }
}
