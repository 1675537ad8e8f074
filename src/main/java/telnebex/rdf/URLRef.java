package telnebex.rdf;

import java.net.URL;

/**
 * Reference to an RDF object by its URL. The store that read the reference is kept, so the
 * object can be found from it.
 */
public class URLRef implements RDFRef {

    URL _url;

    RDFDB _db;

    public URLRef(URL url) {
        _url = url;
    }

    URLRef(RDFDB db, URL url) {
        _db = db;
        _url = url;
    }

    public URL getURL() {
        return _url;
    }

    public boolean equals(Object o) {
        return (o instanceof URLRef) && ((URLRef) o)._url.toString().equals(_url.toString());
    }

    public int hashCode() {
        return _url.toString().hashCode();
    }

    public String toString() {
        return _url.toString();
    }
}
