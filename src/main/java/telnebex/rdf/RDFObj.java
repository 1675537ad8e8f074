package telnebex.rdf;

import java.net.URL;

/**
 * What a store hands out for an RDF resource.
 */
public interface RDFObj {

    public URL getID();
}
