package telnebex.api.common;

import java.net.*;
import java.util.*;

import telnebex.api.*;
import telnebex.rdf.*;

/**
 * <br>A resource described by EGMS metadata.
 **/
public class EGMSResource2 extends EGMSResource {

  /**
   * <br>Create an object with the indicated id in the indicated db
   * @param db the db where the object is to be created
   * @param id the id of the object to create
   **/
  public EGMSResource2(RDFDB db,URL id) throws Exception {super(db,id);}

  public static String CLASS_ID="http://www.telnebex.org/rdf/common/EGMSResource2";

}
