package telnebex.api;

import java.net.URL;

import telnebex.rdf.RDFDB;

/**
 * A text value entered hidden and not sent in the URL.
 */
public class PasswordType extends Type {

    public PasswordType(RDFDB db, URL id) throws Exception {
        super(db, id);
    }

    public String getFormType() {
        return "password";
    }

    public int needsFormType() {
        return 2;
    }
}
