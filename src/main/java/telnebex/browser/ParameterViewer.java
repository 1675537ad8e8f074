/*
 * Renders an RDF parameter by printing only the shared object header at heading level 4, passing
 * the path through unchanged.
 */
package telnebex.browser;

import java.net.URL;

import telnebex.rdf.NSParameter;
import telnebex.rdf.RDFDB;
import telnebex.rdf.RDFObject;

public class ParameterViewer extends NSParameter{
  /**
   *  Prints out RDF parameters.
   **/

  public ParameterViewer(RDFDB db,URL id) throws Exception{
    super(db,id);
  }

  void print(HTMLOutput out, RDFObject obj, String path) throws Exception{
    RDFObjectViewer.printObjHeader(out,4,this,path);
  }

}
