package telnebex.rdf;

import java.net.URL;

/**
 * A parameter of a method: a property of the method class.
 */
public class NSParameter extends RDFProperty {

    public NSParameter(RDFDB db, URL id) throws Exception {
        super(db, id);
    }
}
