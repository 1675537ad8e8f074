/*
 * Prints an RDF bag as the common object page followed by a numbered list of its members, and adds
 * one expanded child Node per member to the navigation tree.
 */
package telnebex.browser;

import java.net.URL;

import telnebex.rdf.RDFBag;
import telnebex.rdf.RDFDB;
import telnebex.rdf.URLRef;
import telnebex.server.ServletUtils;
import telnebex.server.translation.ServerTranslation;

/**
 *  Prints out RDF bags.
 **/
public class RDFBagViewer extends RDFBag implements ObjectViewer{

    public RDFBagViewer(RDFDB db, URL id) throws Exception {
        super(db, id);
    }

    public Node print(HTMLOutput out, Node n,String path) throws Exception {
        RDFObjectViewer.print(out, this, n, path);
        out.pb(ServerTranslation.translate(986)+":");
        for (int i = 0; i < this.getNSize(); i++) {
            out.brb((i + 1) + ": ");
            Object o = this.getN(i);
            // Each member is cast to URLRef, so a member of any other type raises a
            // ClassCastException here.
            URL original = ServletUtils.getOriginalUrl(((URLRef)o).getURL());
            PropertyViewer.printValue(out,this.getN(i), path+"|"+original);
            // The child's name and URL are both the member's original URL string.
            n.addchild(true,original.toString(),original.toString(), n.path + "|");
        }
        out.p();
        out.hr();
        return n;
    }
}
