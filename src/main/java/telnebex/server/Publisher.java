package telnebex.server;

import java.net.URL;

import telnebex.api.NetDB;
import telnebex.api.utils.URLUtils;
import telnebex.client.Init;
import telnebex.rdf.RDFDB;

/** Publisher Object. */
public class Publisher extends Server {

  static Publisher __unique; //:Publisher constructor is invoked

  /**
   * Every Publisher registers itself, but only the first one becomes the unique instance.
   */
  public Publisher(RDFDB db, URL id) throws Exception {
    super(db, id);
    setPublisher(this);
    System.out.println("Publisher obj created with ID=" + this.getID());
  }

  /**
   * Only the first call sets __unique. Later calls are ignored, so getPublisher keeps returning
   * the first Publisher.
   */
  public static void setPublisher(Publisher server) {
    if (__unique == null) {
      __unique = server;
    }
  }

  public static Publisher getPublisher() {
    return __unique;
  }

  /**
   * Both loadNSClass overloads pass this same cache flag.
   */
  static boolean __useCache = true;

  /** Load a namespace class! */
  public static void loadNSClass(NetDB db, String id) throws Exception {
    Init.loadNSClass(db, id, __useCache);
  }

  /** Load a namespace class! */
  public static void loadNSClass(String id) throws Exception {
    Init.loadNSClass(id, __useCache);
  }

  /** get the URL for the MethodInvocation servlet! */
  @Override
  public URL getURL() throws Exception {
    return URLUtils.getServer(getID());
  }
}
