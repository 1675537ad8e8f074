package telnebex.api;

import java.net.*;
import java.util.*;

import telnebex.api.*;
import telnebex.rdf.*;

/**
 * <br>A statistical dataset.
 **/
public class Dataset extends RDFObject {

  /**
   * <br>Create an object with the indicated id in the indicated db
   * @param db the db where the object is to be created
   * @param id the id of the object to create
   **/
  public Dataset(RDFDB db,URL id) throws Exception {init(db,id);}

  public static String CLASS_ID="http://www.telnebex.org/rdf/Dataset";

}
