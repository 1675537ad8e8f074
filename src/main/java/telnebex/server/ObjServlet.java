/*
 * Resolves object and operation URLs for a servlet. getObj looks an id up in the static _msgsMap
 * first and falls back to the current server's database. getOp looks only in _msgsMap. Either one
 * throws a translated error when the id is not found. getDB reads the _server field, which only
 * getServer sets, so getServer (for example through getObjID) must run before a database lookup.
 */
package telnebex.server;

import java.net.URL;

import javax.servlet.http.HttpServlet;

import telnebex.api.MethodInvocation;
import telnebex.rdf.RDFDB;
import telnebex.rdf.RDFObj;
import telnebex.rdf.RDFObject;
import telnebex.server.translation.ServerTranslation;

import org.apache.log4j.Logger;

public class ObjServlet extends HttpServlet {
  
  private static Logger logger = Logger.getLogger(ObjServlet.class);
  
  static ObjServlet __unique;
  static RDFDB _msgsMap;
  Server _server;

  public static ObjServlet getUnique() {
    return __unique;
  }

  /**
   * Reassigns _server from Server.getServerX() on each call, so later getDB calls use that server.
   */
  Server getServer() throws Exception {
    _server = Server.getServerX();
    logger.debug("_server = " + _server);
    return _server;
  }

  RDFDB getDB() {
    return _server.getDB();
  }

  /**
   * The result is the current server's URL followed by the object id that MethodInvocation
   * extracts from the url.
   */
  String getObjID(String url) throws Exception {
    return getServer().getURL() + MethodInvocation.getObjID(url);
  }

  RDFObject getObj(URL id) throws Exception {
    RDFObj obj = _msgsMap.lookup(id);
    if (obj == null) {
      obj = getDB().lookup(id);
    }
    if (obj == null) {
      Object[] params = new Object[] {id, getDB()};
      throw new Exception(ServerTranslation.translate(166, params));
    }
    return (RDFObject) obj;
  }

  RDFObject getOp(URL id) throws Exception {
    RDFObj obj = _msgsMap.lookup(id);
    if (obj == null) {
      Object params[] = new Object[] {id};
      throw new Exception(ServerTranslation.translate(167, params));
    }
    return (RDFObject) obj;
  }
}
