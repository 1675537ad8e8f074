package telnebex.apimaker;

import java.net.URL;

import telnebex.rdf.RDFBag;
import telnebex.rdf.RDFDB;

/**
 * Coder for RDF bags, which produce no code.
 */

public class RDFBagCoder extends RDFBag implements ObjectCoder {

    /**
     * Bags are mapped to this coder so that coding them produces no output.
     */
    public RDFBagCoder(RDFDB db , URL id) throws Exception {

        super(db,id);

    }

    // nothing to generate

    public void code(JavaClass java) throws Exception { }

}
