package telnebex.api;

import java.net.*;
import java.util.*;

import telnebex.api.*;
import telnebex.rdf.*;

/**
 * <br>A catalog of datasets.
 **/
public class Catalog extends RDFObject {

  /**
   * <br>Create an object with the indicated id in the indicated db
   * @param db the db where the object is to be created
   * @param id the id of the object to create
   **/
  public Catalog(RDFDB db,URL id) throws Exception {init(db,id);}

  public static String CLASS_ID="http://www.telnebex.org/rdf/Catalog";

  /**                    Methods                    **/

  /**
   * <br>Rebuilds the search index of the catalog.
   * @return the bookmark that implements this operation
   **/
  public Bookmark Reindex() throws Exception {
    Parameters pars = new Parameters();
    return MethodInvocation.getOpBookmark(this,new URL("http://www.telnebex.org/rdf/Catalog/Reindex"),pars);
  }

}
