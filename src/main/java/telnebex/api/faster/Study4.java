package telnebex.api.faster;

import java.net.*;
import java.util.*;

import telnebex.api.*;
import telnebex.rdf.*;

/**
 * <br>A study in one or more languages.
 * <br>
 * <br>Methods whose result the callers use directly take, after the method's parameters, the
 * <br>executor log to run the call with (null for the current one).
 **/
public class Study4 extends Study3 {

  /**
   * <br>Create an object with the indicated id in the indicated db
   * @param db the db where the object is to be created
   * @param id the id of the object to create
   **/
  public Study4(RDFDB db,URL id) throws Exception {super(db,id);}

  public static String CLASS_ID="http://www.telnebex.org/rdf/faster/Study4";

  /**                    Properties                    **/

  /**
   * @return The id the study has outside the server.
   **/
  public String get_externalId() {return _externalId;}
  protected String _externalId;

  /**
   * @return The id the study has outside the server. (as a String)
   **/
  public String getExternalId() {return _externalId;}

  /**
   * @param externalId The id the study has outside the server.
   **/
  public void set_externalId(String externalId) throws Exception {_externalId=externalId;}

  /**
   * @return The language of the study.
   **/
  public String get_language() {return _language;}
  protected String _language;

  /**
   * @return The language of the study. (as a String)
   **/
  public String getLanguage() {return _language;}

  /**
   * @param language The language of the study.
   **/
  public void set_language(String language) throws Exception {_language=language;}

  /**                    Methods                    **/

  /**
   * <br>Adds the DDI of the study in another language.
   * @param ddi the DDI file
   * @param language the language of the DDI
   * @param options further options
   * @param log the executor log to run the call with, null for the current one
   **/
  public void AddDDI(java.io.File ddi,String language,String options,BasicExecutorLog log) throws Exception {
    Parameters pars = new Parameters();
    pars.put("http://www.telnebex.org/rdf/faster/Study4/AddDDI#ddi",ddi);
    pars.put("http://www.telnebex.org/rdf/faster/Study4/AddDDI#language",language);
    pars.put("http://www.telnebex.org/rdf/faster/Study4/AddDDI#options",options);
    MethodInvocation.getOpBookmark(this,new URL("http://www.telnebex.org/rdf/faster/Study4/AddDDI"),pars).execute(log);
  }

}
