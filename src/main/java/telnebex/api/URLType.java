/*
 * A URL value type: generated code turns the String value into a URL by prefixing it with "new
 * URL".
 */
package telnebex.api;

import java.net.URL;

import telnebex.rdf.RDFDB;

/**
 * A URL value.
 */
public class URLType extends Type {

    public URLType(RDFDB db, URL id) throws Exception {
        super(db, id);
    }

    public String getJavaSimpleType() {
        return "URL";
    }

    public String getStringToTypeOp() {
        return "new URL";
    }
}
