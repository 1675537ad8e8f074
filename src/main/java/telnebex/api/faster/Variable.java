package telnebex.api.faster;

import java.net.*;
import java.util.*;

import telnebex.api.*;
import telnebex.rdf.*;

/**
 * <br>A variable of a study.
 **/
public class Variable extends RDFObject {

  /**
   * <br>Create an object with the indicated id in the indicated db
   * @param db the db where the object is to be created
   * @param id the id of the object to create
   **/
  public Variable(RDFDB db,URL id) throws Exception {init(db,id);}

  public static String CLASS_ID="http://www.telnebex.org/rdf/faster/Variable";

  /**                    Properties                    **/

  /**
   * @return The id of the variable within its study.
   **/
  public String get_shortId() {return _shortId;}
  protected String _shortId;

  /**
   * @return The id of the variable within its study. (as a String)
   **/
  public String getShortId() {return _shortId;}

  /**
   * @param shortId The id of the variable within its study.
   **/
  public void set_shortId(String shortId) throws Exception {_shortId=shortId;}

}
