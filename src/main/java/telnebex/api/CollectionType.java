package telnebex.api;

import java.net.URL;

import telnebex.rdf.RDFDB;

/**
 * A collection (rdf:Bag) of objects.
 */
public class CollectionType extends Type {

    public CollectionType(RDFDB db, URL id) throws Exception {
        super(db, id);
    }
}
