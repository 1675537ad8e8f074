package telnebex.api.faster;

import java.net.*;
import java.util.*;

import telnebex.api.*;
import telnebex.rdf.*;

/**
 * <br>A catalog of studies and resources.
 * <br>
 * <br>Methods whose result the callers use directly take, after the method's parameters, the
 * <br>executor log to run the call with (null for the current one).
 **/
public class Catalog extends telnebex.api.Catalog {

  /**
   * <br>Create an object with the indicated id in the indicated db
   * @param db the db where the object is to be created
   * @param id the id of the object to create
   **/
  public Catalog(RDFDB db,URL id) throws Exception {super(db,id);}

  public static String CLASS_ID="http://www.telnebex.org/rdf/faster/Catalog";

  /**                    Properties                    **/

  /**
   * @return The studies, resources and catalogs in the catalog.
   **/
  public RDFRef get_children() {return _children;}
  protected RDFRef _children;

  /**
   * @return The studies, resources and catalogs in the catalog. (as a List)
   **/
  public List getChildren() {
    try {return Arrays.asList(RDFBag.getObjs(_children));}
    catch (Exception e) {return null;}
  }

  /**
   * @param children The studies, resources and catalogs in the catalog.
   **/
  public void set_children(RDFRef children) throws Exception {_children=children;}

  /**                    Methods                    **/

  /**
   * <br>Adds an object to the catalog.
   * @param child the object to add
   * @param log the executor log to run the call with, null for the current one
   **/
  public void AddChild(RDFObject child,BasicExecutorLog log) throws Exception {
    Parameters pars = new Parameters();
    pars.put("http://www.telnebex.org/rdf/faster/Catalog/AddChild#child",child.getID());
    MethodInvocation.getOpBookmark(this,new URL("http://www.telnebex.org/rdf/faster/Catalog/AddChild"),pars).execute(log);
  }

  /**
   * <br>Removes an object from the catalog.
   * @param child the object to remove
   * @param log the executor log to run the call with, null for the current one
   **/
  public void RemoveChild(RDFObject child,BasicExecutorLog log) throws Exception {
    Parameters pars = new Parameters();
    pars.put("http://www.telnebex.org/rdf/faster/Catalog/RemoveChild#child",child.getID());
    MethodInvocation.getOpBookmark(this,new URL("http://www.telnebex.org/rdf/faster/Catalog/RemoveChild"),pars).execute(log);
  }

}
