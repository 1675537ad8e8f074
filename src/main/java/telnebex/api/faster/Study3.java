package telnebex.api.faster;

import java.net.*;
import java.util.*;

import telnebex.api.*;
import telnebex.rdf.*;

/**
 * <br>A study with derived variables.
 * <br>
 * <br>Methods whose result the callers use directly take, after the method's parameters, the
 * <br>executor log to run the call with (null for the current one) and return the result.
 **/
public class Study3 extends Study2 {

  /**
   * <br>Create an object with the indicated id in the indicated db
   * @param db the db where the object is to be created
   * @param id the id of the object to create
   **/
  public Study3(RDFDB db,URL id) throws Exception {super(db,id);}

  public static String CLASS_ID="http://www.telnebex.org/rdf/faster/Study3";

  /**                    Methods                    **/

  /**
   * <br>Creates a variable computed from the others.
   * @param name the name of the variable
   * @param label the label of the variable
   * @param comment the comment of the variable
   * @param expression the expression that computes the variable
   * @param log the executor log to run the call with, null for the current one
   * @return the new variable
   **/
  public Variable CreateDerivedVariable(String name,String label,String comment,String expression,BasicExecutorLog log) throws Exception {
    Parameters pars = new Parameters();
    pars.put("http://www.telnebex.org/rdf/faster/Study3/CreateDerivedVariable#name",name);
    pars.put("http://www.telnebex.org/rdf/faster/Study3/CreateDerivedVariable#label",label);
    pars.put("http://www.telnebex.org/rdf/faster/Study3/CreateDerivedVariable#comment",comment);
    pars.put("http://www.telnebex.org/rdf/faster/Study3/CreateDerivedVariable#expression",expression);
    MIMEObject res = MethodInvocation.getOpBookmark(this,new URL("http://www.telnebex.org/rdf/faster/Study3/CreateDerivedVariable"),pars).execute(log);
    return (Variable)Protocol.getDB().reload(new URL(res.getContent()));
  }

}
