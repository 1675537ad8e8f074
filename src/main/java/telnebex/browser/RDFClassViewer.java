/*
 * Implements ObjectViewer for RDF classes while writing no page content: the tree-building print
 * returns the node untouched, and the two-argument print emits a fixed heading.
 */
package telnebex.browser;

import java.net.URL;

import telnebex.rdf.RDFClass;
import telnebex.rdf.RDFDB;

public class RDFClassViewer extends RDFClass implements ObjectViewer{
  /**
   *  Prints out RDF classes.
   **/

  public RDFClassViewer(RDFDB db,URL id) throws Exception{
    super(db,id);
  }

  public void print(HTMLOutput out, String path) throws Exception{
    out.h2("THIS IS THE CLASSVIEWER");
  }

  public Node print(HTMLOutput out, Node n, String path) throws Exception{
    return n;
  }

}
