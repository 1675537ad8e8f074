package telnebex.api.common;

import java.net.*;
import java.util.*;

import telnebex.api.*;
import telnebex.rdf.*;

/**
 * <br>A Telnebex server with its catalogs.
 * <br>
 * <br>Methods whose result the callers use directly take, after the method's parameters, the
 * <br>executor log to run the call with (null for the current one) and return the result.
 **/
public class Server extends ServerEx {

  /**
   * <br>Create an object with the indicated id in the indicated db
   * @param db the db where the object is to be created
   * @param id the id of the object to create
   **/
  public Server(RDFDB db,URL id) throws Exception {super(db,id);}

  public static String CLASS_ID="http://www.telnebex.org/rdf/common/Server";

  /**
   * <br>If an object of type Server with the indicated id has already being retrieved from the network returns it otherwise retrieve it together with its class information (methods, properties, etc.)
   * @param id the id of the object to retrieve
   * @return an object of type Server with the indicated id
   **/
  public static Server retrieve(URL id) throws Exception {
    return (Server)Protocol.getDB().retrieveWithClassChain(id);
  }

  /**                    Properties                    **/

  /**
   * @return The catalogs of the server.
   **/
  public RDFRef get_catalogs() {return _catalogs;}
  protected RDFRef _catalogs;

  /**
   * @return The catalogs of the server (as a List)
   **/
  public List getCatalogs() {
    try {return Arrays.asList(RDFBag.getObjs(_catalogs));}
    catch (Exception e) {return null;}
  }

  /**
   * @param catalogs The catalogs of the server.
   **/
  public void set_catalogs(RDFRef catalogs) throws Exception {_catalogs=catalogs;}

  /**
   * @return "false" when the server runs without debugging.
   **/
  public String get_debug() {return _debug;}
  protected String _debug;

  /**
   * @return "false" when the server runs without debugging. (as a String)
   **/
  public String getDebug() {return _debug;}

  /**
   * @param debug "false" when the server runs without debugging.
   **/
  public void set_debug(String debug) throws Exception {_debug=debug;}

  /**                    Methods                    **/

  /**
   * <br>Reports the state of the server.
   * @return the bookmark that implements this operation
   **/
  public Bookmark GetReport() throws Exception {
    Parameters pars = new Parameters();
    return MethodInvocation.getOpBookmark(this,new URL("http://www.telnebex.org/rdf/common/Server/GetReport"),pars);
  }

  /**
   * <br>Gives the home of the objects of a class.
   * @param classId the class of the objects
   * @param log the executor log to run the call with, null for the current one
   * @return the home object
   **/
  public Object GetHome(URL classId,BasicExecutorLog log) throws Exception {
    Parameters pars = new Parameters();
    pars.put("http://www.telnebex.org/rdf/common/Server/GetHome#classId",classId);
    MIMEObject res = MethodInvocation.getOpBookmark(this,new URL("http://www.telnebex.org/rdf/common/Server/GetHome"),pars).execute(log);
    return Protocol.getDB().reload(new URL(res.getContent()));
  }

  /**
   * <br>Imports the objects described in an RDF file.
   * @param rdf the RDF file
   * @param log the executor log to run the call with, null for the current one
   **/
  public void Import(java.io.File rdf,BasicExecutorLog log) throws Exception {
    Parameters pars = new Parameters();
    pars.put("http://www.telnebex.org/rdf/common/Server/Import#rdf",rdf);
    MethodInvocation.getOpBookmark(this,new URL("http://www.telnebex.org/rdf/common/Server/Import"),pars).execute(log);
  }

  /**
   * <br>Writes the migration package of the server; gives its path or EXCEPTION:message.
   * @param settings the folder to write the package to, or empty for a zip file
   * @param log the executor log to run the call with, null for the current one
   * @return the result text
   **/
  public String GetMigrationPackage(String settings,BasicExecutorLog log) throws Exception {
    Parameters pars = new Parameters();
    pars.put("http://www.telnebex.org/rdf/common/Server/GetMigrationPackage#settings",settings);
    return MethodInvocation.getOpBookmark(this,new URL("http://www.telnebex.org/rdf/common/Server/GetMigrationPackage"),pars).execute(log).getContent();
  }

  /**
   * <br>Imports a migration package; gives EXCEPTION:message on failure.
   * @param file the migration package
   * @param log the executor log to run the call with, null for the current one
   * @return the result text
   **/
  public String ImportMigrationPackage(java.io.File file,BasicExecutorLog log) throws Exception {
    Parameters pars = new Parameters();
    pars.put("http://www.telnebex.org/rdf/common/Server/ImportMigrationPackage#file",file);
    return MethodInvocation.getOpBookmark(this,new URL("http://www.telnebex.org/rdf/common/Server/ImportMigrationPackage"),pars).execute(log).getContent();
  }

  /**
   * <br>Gives 1 when the server holds no studies.
   * @param log the executor log to run the call with, null for the current one
   * @return the result text
   **/
  public String GetServerIsEmpty(BasicExecutorLog log) throws Exception {
    Parameters pars = new Parameters();
    return MethodInvocation.getOpBookmark(this,new URL("http://www.telnebex.org/rdf/common/Server/GetServerIsEmpty"),pars).execute(log).getContent();
  }

}
