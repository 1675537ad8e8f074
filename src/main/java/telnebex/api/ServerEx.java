package telnebex.api;

import java.net.*;
import java.util.*;

import telnebex.api.*;
import telnebex.rdf.*;

/**
 * <br>The client methods of a Telnebex server, written in the shape APIMaker generates.
 **/
public class ServerEx extends Server {

  /**
   * <br>Create an object with the indicated id in the indicated db
   * @param db the db where the object is to be created
   * @param id the id of the object to create
   **/
  public ServerEx(RDFDB db,URL id) throws Exception {super(db,id);}

  /**                    Methods                    **/

  /**
   * <br>Logs the session in.
   * @param userName the user id
   * @param userPassword the password of the user
   * @return the bookmark that implements this operation
   **/
  public Bookmark Login(String userName,String userPassword) throws Exception {
    Parameters pars = new Parameters();
    pars.put("http://www.telnebex.org/rdf/Server/Login#userName",userName);
    pars.put("http://www.telnebex.org/rdf/Server/Login#userPassword",userPassword);
    return MethodInvocation.getOpBookmark(this,new URL("http://www.telnebex.org/rdf/Server/Login"),pars);
  }

  /**
   * <br>Restarts the server.
   * @return the bookmark that implements this operation
   **/
  public Bookmark Reboot() throws Exception {
    Parameters pars = new Parameters();
    return MethodInvocation.getOpBookmark(this,new URL("http://www.telnebex.org/rdf/Server/Reboot"),pars);
  }

  /**
   * <br>Shuts the server down.
   * @return the bookmark that implements this operation
   **/
  public Bookmark Shutdown() throws Exception {
    Parameters pars = new Parameters();
    return MethodInvocation.getOpBookmark(this,new URL("http://www.telnebex.org/rdf/Server/Shutdown"),pars);
  }

  /**
   * <br>Installs an update of the program and restarts the server.
   * @param zip the zip file holding the update
   * @return the bookmark that implements this operation
   **/
  public Bookmark Update(java.io.File zip) throws Exception {
    Parameters pars = new Parameters();
    pars.put("http://www.telnebex.org/rdf/Server/Update#zip",zip);
    return MethodInvocation.getOpBookmark(this,new URL("http://www.telnebex.org/rdf/Server/Update"),pars);
  }

}
