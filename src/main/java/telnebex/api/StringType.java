/*
 * A text value type; all its behaviour comes from Type.
 */
package telnebex.api;

import java.net.URL;

import telnebex.rdf.RDFDB;

/**
 * A text value.
 */
public class StringType extends Type {

    public StringType(RDFDB db, URL id) throws Exception {
        super(db, id);
    }
}
