package telnebex.rdf;

import java.net.URL;

/**
 * An rdfs:Property; its range is the class object named by rdfs:range.
 */
public class RDFProperty extends RDFObject {

    public RDFProperty(RDFDB db, URL id) throws Exception {
        super(db, id);
    }

    public boolean isReadOnly() throws Exception {
        return "true".equals(literal(RDFDB.READONLY));
    }

    public <T extends RDFClass> T getRange() throws Exception {
        Object r = first(value(RDFDB.RANGE));
        if (!(r instanceof URLRef))
            return null;
        return (T) rdfDB.resolve(((URLRef) r).getURL());
    }
}
