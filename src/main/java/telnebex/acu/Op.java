/*
 * Abstract base that extends Method with the same database-and-id constructor and leaves
 * subclasses to supply the project, its object, and the caller's HTTP session, session id and IP.
 */
package telnebex.acu;

import java.net.URL;

import javax.servlet.http.HttpSession;

import telnebex.api.Method;
import telnebex.rdf.RDFDB;
import telnebex.rdf.RDFObject;

public abstract class Op extends Method {

	public Op(RDFDB db, URL id) throws Exception {
		super(db, id);
	}

	public abstract void setProject(URL project) throws Exception;

	public abstract RDFObject getObj() throws Exception;

	public abstract URL getProject() throws Exception;

	public abstract String getSessionId();

	public abstract HttpSession getSession();
	
	public abstract String getUserIP();
	
}
