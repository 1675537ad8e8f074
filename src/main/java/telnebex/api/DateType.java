package telnebex.api;

import java.net.URL;

import telnebex.rdf.RDFDB;

/**
 * A date, held as its text.
 */
public class DateType extends Type {

    public DateType(RDFDB db, URL id) throws Exception {
        super(db, id);
    }
}
