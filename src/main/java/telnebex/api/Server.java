package telnebex.api;

import java.net.*;
import java.util.*;

import telnebex.api.*;
import telnebex.rdf.*;

/**
 * <br>A Telnebex server.
 * <br>
 * <br>In the shape APIMaker generates for the server (-server): no client methods, see ServerEx.
 **/
public class Server extends RDFObject {

  /**
   * <br>Create an object with the indicated id in the indicated db
   * @param db the db where the object is to be created
   * @param id the id of the object to create
   **/
  public Server(RDFDB db,URL id) throws Exception {init(db,id);}

  public static String CLASS_ID="http://www.telnebex.org/rdf/Server";

  /**                    Properties                    **/

  /**
   * @return The services the server starts.
   **/
  public RDFRef get_services() {return _services;}
  protected RDFRef _services;

  /**
   * @param services The services the server starts.
   **/
  public void set_services(RDFRef services) throws Exception {_services=services;}

}
