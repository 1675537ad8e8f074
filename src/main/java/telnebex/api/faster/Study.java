package telnebex.api.faster;

import java.net.*;
import java.util.*;

import telnebex.api.*;
import telnebex.rdf.*;

/**
 * <br>A study.
 **/
public class Study extends Dataset {

  /**
   * <br>Create an object with the indicated id in the indicated db
   * @param db the db where the object is to be created
   * @param id the id of the object to create
   **/
  public Study(RDFDB db,URL id) throws Exception {super(db,id);}

  public static String CLASS_ID="http://www.telnebex.org/rdf/faster/Study";

  /**                    Properties                    **/

  /**
   * @return The id of the study.
   **/
  public String get_id() {return _id;}
  protected String _id;

  /**
   * @return The id of the study. (as a String)
   **/
  public String getId() {return _id;}

  /**
   * @param id The id of the study.
   **/
  public void set_id(String id) throws Exception {_id=id;}

  /**                    Methods                    **/

  /**
   * <br>Deletes the study.
   * @return the bookmark that implements this operation
   **/
  public Bookmark Delete() throws Exception {
    Parameters pars = new Parameters();
    return MethodInvocation.getOpBookmark(this,new URL("http://www.telnebex.org/rdf/faster/Study/Delete"),pars);
  }

}
