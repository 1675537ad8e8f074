package telnebex.apimaker;

import java.net.URL;

import telnebex.rdf.RDFDB;
import telnebex.rdf.RDFObject;

/**
 * Default implementation of the coder for the object.
 */

public class RDFObjectCoder extends RDFObject implements ObjectCoder {

    public RDFObjectCoder(RDFDB db , URL id) throws Exception {

        // Calls init instead of super(db,id), unlike the other coders. This is the default coder
        // for unmapped resources.
        init(db, id);

    }

    // nothing to generate

    public void code(JavaClass java) throws Exception { }

}
