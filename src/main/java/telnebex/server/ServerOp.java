/*
 * Abstract server operation that only passes construction on to AOp.
 */
package telnebex.server;

import java.net.URL;

import telnebex.rdf.RDFDB;

public abstract class ServerOp extends AOp {

    public ServerOp(RDFDB db, URL id) throws Exception {
        super(db, id);
    }

}
