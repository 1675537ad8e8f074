package telnebex.api.common;

import java.net.*;
import java.util.*;

import telnebex.api.*;
import telnebex.rdf.*;

/**
 * <br>The home of the server objects.
 **/
public class ServerHome extends RDFObject {

  /**
   * <br>Create an object with the indicated id in the indicated db
   * @param db the db where the object is to be created
   * @param id the id of the object to create
   **/
  public ServerHome(RDFDB db,URL id) throws Exception {init(db,id);}

  public static String CLASS_ID="http://www.telnebex.org/rdf/common/ServerHome";

  /**                    Properties                    **/

  /**
   * @return The server.
   **/
  public RDFRef get_server() {return _server;}
  protected RDFRef _server;

  /**
   * @return The server. (as a Server)
   **/
  public Server getServer() throws Exception {
    return Server.retrieve(((URLRef)_server).getURL());
  }

  /**
   * @param server The server.
   **/
  public void set_server(RDFRef server) throws Exception {_server=server;}

}
