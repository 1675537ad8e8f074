package telnebex.api.faster;

import java.net.*;
import java.util.*;

import telnebex.api.*;
import telnebex.rdf.*;

/**
 * <br>The home of the studies.
 * <br>
 * <br>Methods whose result the callers use directly take, after the method's parameters, the
 * <br>executor log to run the call with (null for the current one) and return the result.
 **/
public class Study4Home extends RDFObject {

  /**
   * <br>Create an object with the indicated id in the indicated db
   * @param db the db where the object is to be created
   * @param id the id of the object to create
   **/
  public Study4Home(RDFDB db,URL id) throws Exception {init(db,id);}

  public static String CLASS_ID="http://www.telnebex.org/rdf/faster/Study4Home";

  /**                    Methods                    **/

  /**
   * <br>Creates a study from its DDI.
   * @param ddi the DDI file
   * @param language the language of the DDI
   * @param options further options
   * @param log the executor log to run the call with, null for the current one
   * @return the new study
   **/
  public Study4 addStudy(java.io.File ddi,String language,String options,BasicExecutorLog log) throws Exception {
    Parameters pars = new Parameters();
    pars.put("http://www.telnebex.org/rdf/faster/Study4Home/addStudy#ddi",ddi);
    pars.put("http://www.telnebex.org/rdf/faster/Study4Home/addStudy#language",language);
    pars.put("http://www.telnebex.org/rdf/faster/Study4Home/addStudy#options",options);
    MIMEObject res = MethodInvocation.getOpBookmark(this,new URL("http://www.telnebex.org/rdf/faster/Study4Home/addStudy"),pars).execute(log);
    return (Study4)Protocol.getDB().reload(new URL(res.getContent()));
  }

}
