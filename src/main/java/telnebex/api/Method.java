package telnebex.api;

import java.net.URL;

import telnebex.rdf.RDFDB;
import telnebex.rdf.RDFObject;

/**
 * An operation: an instance of a method class (every method class is a subclass of
 * telnebex:Method). Execute and Cancel resume or drop an operation waiting for access.
 */
public class Method extends RDFObject {

    static final String CLASS_ID = "http://www.telnebex.org/rdf/Method";

    public Method(RDFDB db, URL id) throws Exception {
        super(db, id);
    }

    public Bookmark Execute() throws Exception {
        return MethodInvocation.getOpBookmark(this, new URL(CLASS_ID + "/Execute"), new Parameters());
    }

    public Bookmark Cancel() throws Exception {
        return MethodInvocation.getOpBookmark(this, new URL(CLASS_ID + "/Cancel"), new Parameters());
    }
}
