package telnebex.rdf;

/**
 * Reference to an RDF object, the value of an object-valued property.
 */
public interface RDFRef {
}
