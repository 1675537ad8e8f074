/*
 * A server-side operation bound to one HTTP session and request. It decides whether to run, return
 * a challenge or redirect, and records the timing, error and final state. A runner sets the
 * session, request and target object first, because the user, client-information and object
 * accessors read those fields. runIt calls runWithTimeout by reflection under getTimeout(), and
 * runWithTimeout leaves its outcome in _result for runIt to return. Access control is open in this
 * class, since isAccOK returns true and getChallenge returns null, so subclasses change it by
 * overriding those two.
 */
package telnebex.server;

import java.io.File;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import telnebex.acu.Op;
import telnebex.api.MIMEObject;
import telnebex.api.utils.MethodExecutor;
import telnebex.api.utils.StringUtils;
import telnebex.api.utils.Timer;
import telnebex.rdf.RDFDB;
import telnebex.rdf.RDFObject;
import telnebex.rdf.RDFRef;
import telnebex.rdf.URLRef;
import telnebex.server.translation.ServerTranslation;

import org.apache.log4j.Logger;

public abstract class AOp extends Op {

	private static Logger logger = Logger.getLogger(AOp.class);

	/**
	 * Set from the clock at the start of each run attempt, including attempts that end in a
	 * challenge or a redirect.
	 */
	String _time;

	static PrintStream __log;

	/**
	 * Hold the access URLs after %OPID; has been replaced by this operation's ID.
	 */
	String _onAccessGranted, _onAccessRefused;

	long _duration;

	Exception _err;

	MIMEObject _result;

	/**
	 * A new operation has state 0, which is neither value, so get_status reports "unknown" until a
	 * run suspends or completes it.
	 */
	static int SUSPENDED = 1, COMPLETED = 2;

	int _state;

	/**
	 * Session attribute key shared by setUser, setSessionUser and getSessionUser.
	 */
	static String SESSION_USER = "user";

	String _project;

	HttpSession _session;

	HttpServletRequest _request;

	URLRef _obj;

	public AOp(RDFDB db, URL id) throws Exception {
		super(db, id);
	}

	void setOnAccessGranted(URL url) {
		_onAccessGranted = resolveVars(url);
	}

	void setOnAccessRefused(URL url) {
		_onAccessRefused = resolveVars(url);
	}

	public void setUser(URL n) {
		getSession().setAttribute(SESSION_USER, n);
	}

	public static void setSessionUser(HttpSession session, URL n) {
		session.setAttribute(SESSION_USER, n);
	}

	public void set_project(String prj) throws Exception {
		_project = prj;
	}

	public void setProject(URL prj) throws Exception {
		set_project(prj.toString());
	}
	
	void setSession(HttpSession s) {
		_session = s;
	}

	void setRequest(HttpServletRequest r) {
		_request = r;
	}

	/**
	 * The reference is cast to URLRef, so passing any other RDFRef kind throws ClassCastException.
	 */
	public void set_obj(RDFRef url) {
		_obj = (URLRef) url;
	}

	public String get_time() {
		return _time;
	}

	/**
	 * Fills the named server form's placeholders with this operation's text, its execute and
	 * cancel URLs and the given action, and sets the user-name placeholder to an empty string.
	 */
	MIMEObject getResult(String formName, String action) throws Exception {
		String user = "";
		String execute = Execute().getURL().toString();
		String cancel = Cancel().getURL().toString();

		String text = Server.getForm(formName);

		text = StringUtils.replace(text, "%USER_NAME;", user);
		text = StringUtils.replace(text, "%OP;", this.toString());
		text = StringUtils.replace(text, "%EXECUTE;", execute);
		
		text = StringUtils.replace(text, "%CANCEL;", cancel);
		text = StringUtils.replace(text, "%ACTION;", action);

		return new MIMEObject("text/html", text);
	}

	public RDFObject getAccessCondition() throws Exception {
		return null;
	}

	/**
	 * Always grants access in this class, so runWhenReady's wait loop exits at once unless a
	 * subclass overrides this.
	 */
	boolean isAccOK() throws Exception {
		logger.debug("mg: requesting access");
		return true;
	}

	MIMEObject getChallenge() throws Exception {
		logger.debug("getChallenge for obj " + getObj().getID());
		return null;
	}

	public boolean isSuspended() {
		return _state == SUSPENDED;
	}

	public boolean isCompleted() {
		return _state == COMPLETED;
	}

	public String get_status() {
		if (isSuspended())
			return "suspended";

		if (isCompleted())
			return "completed";

		return "unknown";
	}

	/**
	 * Falls back to the exception's toString() when its message is blank, so a message-less error
	 * still reports its type.
	 */
	public String get_error() {
		if (_err == null)
			return null;

		String msg = _err.getMessage();

		if (StringUtils.isWhitespace(msg))
			return _err.toString();

		return msg;
	}

	public String get_duration() {
		return _duration + " msecs";
	}

	public static URL getSessionUser(HttpSession session) throws Exception {
		return (URL) session.getAttribute(SESSION_USER);
	}

	public URL getUserID() throws Exception {
		return getSessionUser(getSession());
	}

	public String getUserShortId() throws Exception {
		return getUserID().toString().substring(getUserID().toString(
				).lastIndexOf("/"), getUserID().toString().length());
	}

	public String get_project() throws Exception {
		return _project;
	}

	public URL getProject() throws Exception {
		logger.debug("project = " + _project);
		if (_project == null)
			return null;
		return new URL(_project);
	}

	public String getSessionId() {
		return getSession().getId();
	}

	public HttpSession getSession() {
		return _session;
	}

	protected HttpServletRequest getRequest() {
		return _request;
	}

	public String getUserIP() {
		return get_userIP();
	}

	public String get_userIP() {
		return ServletUtils.getRemoteUser(_request);
	}

	public String get_via() {
		return ServletUtils.getVia(_request);
	}

	public String get_userHost() {
		return ServletUtils.getRemoteHost(_request);
	}

	public String get_userAgent() {
		return _request.getHeader("User-Agent");
	}

	public String get_from() {
		return _request.getHeader("From");
	}

	public String getTemporaryFileURL(File f) throws Exception {
		return Server.getServerX().getURL() + "/temp/" + f.getName();
	}

	public RDFRef get_obj() {
		return _obj;
	}

	public URL getObjURL() {
		return _obj.getURL();
	}

	/**
	 * Both lookups go through the single ObjServlet instance by _obj's URL, so set_obj must have
	 * been called first.
	 */
	public RDFObject getObj() throws Exception {
		return ObjServlet.getUnique().getObj(getObjURL());
	}

	public RDFObject getObjOp() throws Exception {
		return ObjServlet.getUnique().getOp(getObjURL());
	}

	int getTimeout() throws Exception {
		return 1800000; // 30 minutes
	}

	public abstract MIMEObject run() throws Exception;

	/**
	 * The "text/url" type makes AObjServlet.sendMIMEAnswer answer with an HTTP redirect.
	 */
	MIMEObject redirect(String url) throws Exception {
		return new MIMEObject("text/url", new URL(url));
	}

	/**
	 * Uses the "noaccess" form and marks the result unauthorized.
	 */
	MIMEObject noAccess() throws Exception {
		MIMEObject result = getResult("noaccess", "");
		result.setUnauthorizedCode();
		return result;
	}

	/**
	 * Replaces both the raw variable and its URL-encoded form, so "%OPID;" and "%25OPID%3B" in the
	 * URL are both replaced by the value.
	 */
	String resolveVar(URL url, String var, URL val) {
		String val2 = val.toString();

		try {
			String t = StringUtils.replace(url.toString(), var, val2);
			return StringUtils.replace(t, URLEncoder.encode(var, "UTF-8"), val2);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	// substitutes variables in fields such as %OPID;
	String resolveVars(URL url) {
		if (url == null)
			return null;

		return resolveVar(url, "%OPID;", this.getID());
	}

	/**
	 * Polls every 2000 ms until access is granted, fails with a translated message if the
	 * operation completes meanwhile, then runs it while ignoring the on-granted redirect.
	 */
	public MIMEObject runWhenReady() throws Exception {
		logger.debug("[runWhenReady " + this.getID());
		while (!isAccOK()) {
			if (isCompleted())
				throw new Exception(ServerTranslation.translate(165));

			Timer.sleep(2000);
		}

		MIMEObject result = runIt(true);
		logger.debug(this.getID() + " runWhenReady]");
		return result;
	}

	/**
	 * Stores the reason and marks the operation completed, which also ends any runWhenReady wait.
	 */
	public void cancel(Exception e) throws Exception {
		_err = e;
		completed();
	}

	MIMEObject runIt() throws Exception {
		return runIt(false);
	}

	MIMEObject runIt(boolean ignoreOnAccessGranted) throws Exception {
		String name = "runWithTimeoutFalse";
		if (ignoreOnAccessGranted)
			name = "runWithTimeoutTrue";

		// The method is looked up by name with Class.getMethod, which finds only public methods,
		// so the two runWithTimeout wrappers must stay public and keep these exact names.
		MethodExecutor.enforceTimeout(this, AOp.class.getMethod(name), this
				.getTimeout());

		return _result;
	}

	public void runWithTimeoutFalse() throws Exception {
		runWithTimeout(false);
	}

	public void runWithTimeoutTrue() throws Exception {
		runWithTimeout(true);
	}

	/**
	 * Synchronized so that two runs of the same operation cannot interleave their state and result
	 * updates.
	 */
	synchronized void runWithTimeout(boolean ignoreOnAccessGranted)
			throws Exception {
		logger.debug("[runIt " + this.getID());

		_time = new Date().toString();

		long start = System.currentTimeMillis();
		try {
			if (!isAccOK()) {
				_result = getChallenge();

				if (_result == null) {
					logger.debug("no challenge available");
					// With no challenge available, a suspended operation that has a refusal URL is
					// redirected there; otherwise the no-access page is returned. Either way the
					// operation is then cancelled.
					if (isSuspended() && _onAccessRefused != null)
						_result = redirect(_onAccessRefused);
					else
						_result = noAccess();

					cancel(new Exception("user has no right no perform op"));
				} else {
					suspended();
				}
			} else if (isSuspended() && !ignoreOnAccessGranted && !(_onAccessGranted == null)) {
				_result = redirect(_onAccessGranted);
			} else {
				logger.debug("[executing " + this.getID());
				_result = run();
				logger.debug(this.getID() + " executing]");
				completed();
			}

			// The duration is recorded on success and on failure alike. On failure the exception
			// is also kept for get_error and then rethrown.
			_duration = System.currentTimeMillis() - start;
		} catch (Exception e) {
			_duration = System.currentTimeMillis() - start;

			_err = e;
			logger.error(e,e);
			throw e;
		}

		logger.debug(this.getID() + " runIt]");
	}

	private void suspended() {
		_state = SUSPENDED;
	}

	/**
	 * Subclasses react to completion by overriding localCompleted, which runs after the state is
	 * set.
	 */
	private void completed() {
		_state = COMPLETED;

		localCompleted();
	}

	public void localCompleted() {
		// does nothing by default
	}

}
