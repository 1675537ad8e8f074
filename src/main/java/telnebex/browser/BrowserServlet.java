/*
 * Serves an HTML object browser over HTTP: init fills a NetDB with mappings from RDF type URIs to
 * viewer and type classes, and doGet renders pages from that database. With no action parameter a
 * request gets a two-frame page whose right frame calls back with action=LIST. LIST fetches an
 * object through browse, which recreates an ObjectViewer from the database and lets it print, and
 * then records the page in a Node tree kept in the session under "ROOT". TREE, and the two expand
 * actions that fall through to it, print that tree. doPost delegates to doGet, and doGet answers
 * 404 unless the debug-level logging property is "true".
 */
package telnebex.browser;

import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import telnebex.api.NetDB;
import telnebex.api.Protocol;
import telnebex.api.UserBrowserHTMLViewer;
import telnebex.api.WebExecutorLog;
import telnebex.api.utils.ThreadInfo;
import telnebex.api.utils.URLUtils;
import telnebex.client.Init;
import telnebex.server.Publisher;
import telnebex.server.ServletUtils;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.server.translation.ServerTranslation;

import org.apache.log4j.Logger;

public final class BrowserServlet extends javax.servlet.http.HttpServlet {

	private static Logger logger = Logger.getLogger(BrowserServlet.class);
	String path;
	/**
	 * Database filled once in init and shared by every request this servlet instance handles;
	 * getDB, loadNSClass and browse all read it.
	 */
	NetDB _db;
	static Protocol browserProtocol = null;

	NetDB getDB() {
		return _db;
	}

	String getBrowserCall(HttpServletRequest request) {
		return request.getRequestURI();

	}

	/**
	 * Returns the URL of the servlet request, with the query string appended.
	 * The "queryString" parameter is preferred over the request's own query string.
	 * @return The request URL
	 **/
	URL getWholeURL(HttpServletRequest request) throws java.net.MalformedURLException {
		String query = request.getParameter("queryString");
		if (query == null || query.length() == 0) {
			query = request.getQueryString();
		}
		return new URL(
			request.getRequestURL()
				+ ((query != null) ? ("?" + query) : ""));
	}

	public void init() throws ServletException {
		// The two parser lookups only log the instances they create; a missing class is logged and
		// does not stop init.
		try {
			logger.debug(
				"BS:sun parser obj="
					+ Class.forName("com.sun.xml.parser.Parser").newInstance());
			logger.debug(
				"BS:aelfred parser obj="
					+ Class.forName("com.microstar.xml.SAXDriver").newInstance());
		} catch (Exception e) {
			logger.error(e,e);
		}
		try {
			telnebex.client.Init.objectBrowserInit(); 
		} catch (Exception e) {
			logger.error(e,e);
		}

		// Unlike the two steps above, any failure from here on is rethrown as ServletException, so
		// init does not complete with a partly filled database.
		try {
			logger.debug("[BrowserServlet init");

			_db = new NetDB();
			// Type URIs with no mapping of their own fall back to RDFObjectViewer; addMapping and
			// addClassMapping each pair a type URI with a class name.
			getDB().addDefaultMapping("telnebex.browser.RDFObjectViewer");
			getDB().addMapping(
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#Bag",
				"telnebex.browser.RDFBagViewer");
			getDB().addClassMapping(
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#Bag",
				"telnebex.api.CollectionType");
			getDB().addMapping(
				"http://www.w3.org/TR/1999/PR-rdf-schema-19990303#Property",
				"telnebex.browser.PropertyViewer");
			getDB().addClassMapping(
				"http://www.telnebex.org/rdf/Method",
				"telnebex.browser.MethodViewer");
			getDB().addMapping(
				"http://www.telnebex.org/rdf/Parameter",
				"telnebex.browser.ParameterViewer");

			getDB().addClassMapping("http://www.telnebex.org/rdf/Void", "telnebex.api.VoidType");
			getDB().addClassMapping("http://www.telnebex.org/rdf/String", "telnebex.api.StringType");
			getDB().addClassMapping("http://www.telnebex.org/rdf/Password", "telnebex.api.PasswordType");
			getDB().addClassMapping("http://www.telnebex.org/rdf/File", "telnebex.api.FileType");
			getDB().addClassMapping("http://www.telnebex.org/rdf/URL", "telnebex.api.URLType");
			getDB().addClassMapping("http://www.telnebex.org/rdf/Integer", "telnebex.api.IntegerType");
			getDB().addClassMapping("http://www.telnebex.org/rdf/Float", "telnebex.api.FloatType");
			getDB().addClassMapping("http://www.telnebex.org/rdf/Double", "telnebex.api.DoubleType");
			getDB().addClassMapping("http://www.telnebex.org/rdf/Date", "telnebex.api.DateType");
			getDB().addClassMapping("http://www.telnebex.org/rdf/Boolean", "telnebex.api.BooleanType");

			// All mappings are in place before loadBasics and loadNSClasses run against the same
			// database.
			getDB().loadBasics();

			boolean useCache = true;
			logger.debug(
				"calling loadNSClasses from "
					+ (useCache ? "cache" : "the net"));

			Init.loadNSClasses(getDB(), useCache);

		} catch (Exception exp) {
			logger.error(exp);
			throw new ServletException(exp);
		}
		logger.debug("BrowserServlet init]");
	}

	void loadNSClass(String cls) throws Exception {
		Publisher.loadNSClass(getDB(), cls);
	}

	/** HTML "frame-template" for browser */
	public void buildFrameset(HTMLOutput hout, String url) {

		// The url goes into the frame src unchanged, so callers pass it already escaped. This
		// method writes the closing html tag itself, which is why doGet returns right after
		// calling it.
		hout.out("<frameset cols=\"30%,70%\">");

		hout.out("<frame src=\"/telnebex/docs/empty.html\" name=left>");
		hout.out("<frame src=\"browser?action=LIST&amp;url=");
		hout.out(url);
		hout.out("\" name=rightframe>");
		hout.out("</frameset>");
		hout.out("\n");
		hout.out("</html>");

	}
	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws java.io.IOException, javax.servlet.ServletException {
		// POST is handled exactly like GET, so form fields reach doGet through getParameter.
		doGet(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws java.io.IOException, javax.servlet.ServletException {

		HTMLOutput hout = null;

		logger.debug(
			"[BrowserServlet] [doGet] " + request + "," + response);
		// The comparison is case-sensitive, so any value other than exactly "true" yields 404
		// before anything else is written.
		if (!TelnebexProperties.getDebugLevelLogging().equals("true")) {
			response.sendError(
				HttpServletResponse.SC_NOT_FOUND,
				ServerTranslation.translate("object.browser.disabled"));
			return;
		}

		try {
			response.setContentType("text/html; charset=UTF-8");
			// The thread-bound viewer and the executor log both write to this response;
			// Protocol.unbind in the finally block runs whatever the outcome.
			ThreadInfo.bind("viewer", new UserBrowserHTMLViewer(response));

			HttpSession session = request.getSession();
			ServletUtils.setProtocol(session);
			
			Protocol.setExecutorLog(new WebExecutorLog(null,request,response,new UserBrowserHTMLViewer(response)));
					
			ServletUtils.setViews(request);
		
			telnebex.api.I18n.setAcceptedLocalesFromRequest(request);
			
			// Locales are set twice: first from the request, then from the raw accept-language
			// header, with "en" used when the header is absent or empty.
			String header = request.getHeader("accept-language");
			if (header == null || header.length() == 0) {
				header = "en";
			}
			telnebex.api.I18n.setAcceptedLocales(telnebex.api.I18n.getLocalesFromString(header));

			// raw PrintStream; HTMLOutput writes UTF-8 bytes itself
			PrintStream out = new PrintStream(response.getOutputStream());

			// Each hout.out call encodes to UTF-8 and flushes, matching the charset in the content
			// type and in the META tag.
			hout = new HTMLOutput(out, getBrowserCall(request));

			hout.out(
				"<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\" \"http://www.w3.org/TR/REC-html40/loose.dtd\">");
			hout.out("<HTML>");
			hout.out("\n");
			hout.out("<HEAD>");
			hout.out("<TITLE>" + ServerTranslation.translate(974) + "</TITLE>");
			hout.out("\n");
			hout.out("<META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
			hout.out("\n");
			hout.out(
				"<STYLE TYPE=\"text/css\">\n"
					+ "BODY {font-family: Verdana, Arial, Helvetica; font-size: 10pt;}\n"
					+ "P {font-family: Verdana, Arial, Helvetica; font-size: 10pt;}\n"
					+ "TD {font-family: Verdana, Arial, Helvetica; font-size: 10pt;}\n"
					+ "LI {font-family: Verdana, Arial, Helvetica; font-size: 10pt;}\n"
					+ "H1 {font-family: Verdana, Arial, Helvetica; font-size: 20pt;}\n"
					+ "H2 {font-family: Verdana, Arial, Helvetica; font-size: 16pt;}\n"
					+ "H3 {font-family: Verdana, Arial, Helvetica; font-size: 14pt;}\n"
					+ "H4 {font-family: Verdana, Arial, Helvetica; font-size: 12pt;}\n"
					+ "</STYLE>");
			hout.out("\n");
			hout.out("</HEAD>");
			hout.out("\n");

			String action = request.getParameter("action");
			// FRAMES=true or FRAMES=false is stored in the session, so later requests without the
			// parameter keep the choice; any other value leaves the session unchanged.
			String framesSetting = request.getParameter("FRAMES");
			if (framesSetting == null) {
				framesSetting = "";
			}
			if (framesSetting.equals("true")) {
				// remember in the session that this client wants frames
				session.setAttribute("FRAMES", new String("true"));
			}
			else if (framesSetting.equals("false")) {
				// remember in the session that this client does not want frames
				session.setAttribute("FRAMES", new String("false"));
			}

			if (action == null) {
				// no action given: show the frameset
				buildFrameset(
					hout,
					telnebex.api.utils.URLUtils.escapeURL(
						request.getParameter("url")));
				return;
			}
			else {

				// frames stays false unless the session holds "true"; a FRAMES parameter on this
				// same request has already been written to the session above.
				boolean frames = false;
				framesSetting = (String) session.getAttribute("FRAMES");
				if (framesSetting == null) {
					framesSetting = "";
				}
				if (framesSetting.equals("true")) {
					frames = true;
				}
				else if (framesSetting.equals("false")) {
					frames = false;
				}

				// The tree lives in the session between requests; a new empty ROOT is made only
				// when none is stored, and it is saved back only after a LIST or none page
				// finishes.
				Node ROOT = (Node) session.getAttribute("ROOT");

				String path = request.getParameter("path");
				if (path == null) {
					path = "ROOT";
				}

				if (ROOT == null) {
					ROOT = new Node(true, "", "", "ROOT");
				}

				// Node for the page being shown; path defaults to "ROOT" when no path parameter is
				// sent.
				Node thispageNode = new Node(true, "", "", path);

				// rexp and uexp change the expansion of the node at path and then fall through to
				// the TREE branch, which redraws the whole tree.
				if (action.compareTo("rexp") == 0) {
					ROOT.cexpd(action, path);
					action = "TREE";
				}
				else if (action.compareTo("uexp") == 0) {
					ROOT.cexpd(action, path);
					action = "TREE";
				}

				if (action.compareTo("TREE") == 0) {

					hout.out(
						"<BODY BGCOLOR=\"#E6E7E8\" LINK=\"#0000FF\" ALINK=\"#0000FF\" VLINK=\"#0000FF\">");
					hout.out("\n");
					hout.out("<table cellpadding=0 cellspacing=0 width=500>");
					// print updated tree to frame0
					ROOT.printme(hout, 0);
					hout.out("</table>");
					hout.out("\n");
					hout.out("</BODY>");
					hout.out("\n");

				}
				else if (
					action.compareTo("LIST") == 0
						|| action.compareTo("none") == 0) {

					hout.out("<BODY LINK=\"#0000FF\" ALINK=\"#0000FF\" VLINK=\"#0000FF\">");
					hout.out("\n");

					// The url parameter is escaped, then completed against the server URL derived
					// from this request by URLUtils.completeURL.
					String urlPar =
						telnebex.api.utils.URLUtils.escapeURL(
							request.getParameter("url"));
												
					String requestURL = request.getRequestURL().toString();
					//omit the query string so as to get the original server URL
					String serverURL= telnebex.api.utils.URLUtils.getServer(new URL(requestURL)).toString();
					
					URL url = URLUtils.completeURL(serverURL, urlPar);
					
					logger.debug("[BrowserServlet] [doGet]: "+url);
					
					thispageNode = this.browse(url, hout, thispageNode, path);
                                        logger.debug("node "+thispageNode);
					// No viewer for the url ends the response here, without the closing tags and
					// without saving the tree.
					if (thispageNode == null)
						return;

					hout.p(ServerTranslation.translate("copyright")+" - "+"<a href=\"http://www.telnebex.com\">" +"http://www.telnebex.com"+"</a>");

					// currentUrl rebuilds this request. With frames on, the first "LIST" becomes
					// "none", so browser?action=LIST&url=u becomes browser?action=none&url=u; when
					// "LIST" is absent, "&amp;action=none" is appended.
					String currentUrl =
						request.getRequestURL().toString()
							+ "?"
							+ request.getQueryString();

					if (frames) {
						int position = currentUrl.indexOf("LIST");
						if (position != -1) {
							currentUrl =
								currentUrl.substring(0, position)
									+ "none"
									+ currentUrl.substring(
										position + 4,
										currentUrl.length());
						}
						else {
							currentUrl = currentUrl + "&amp;action=none";
						}
					}

					// The node gets this page's URL before putinchild adds it to the stored tree.
					thispageNode.incfurl(currentUrl);
					ROOT.putinchild(thispageNode);
					// With frames on, the script reloads the first frame with action=TREE so the
					// updated tree shows; the request URL is escaped for a double-quoted script
					// string.
					String reloadScript = 
						"<script type=\"text/javascript\">" + 
						"parent.frames[0].location.href =\"" + 
						escapeScriptString(request.getRequestURL().toString()) + 
						"?action=TREE\";</script>";
						
					if (frames) {
						hout.out(reloadScript);
					}
					session.setAttribute("ROOT", ROOT);
					hout.out("\n");
					hout.out("</BODY>");
					hout.out("\n");
				}

			}
			hout.out("\n");
			hout.out("</HTML>");
		} 
		catch (RuntimeException exp) {
			logger.debug(">>error in getting object");
			logger.error(exp);
			// A null message is escaped to null, which hout.out skips, and it is not rethrown
			// either, because the rethrow below needs a non-null message.
			String message=exp.getMessage();
			if (hout != null) {
				if (message!=null && message.equals(WebExecutorLog.CHALLENGE)) {
					hout.out(message);
				} else {
					hout.out(escapeHtml(message));
				}
				hout.out("</body>");
				hout.out("\n");
			}
			// a challenge message is not rethrown; other messages are
			if (message!=null && !message.equals(WebExecutorLog.CHALLENGE)) {
				throw new javax.servlet.ServletException(exp);
			}
			return;
		} 
		catch (Exception exp) {
			logger.debug("error in getting object");
			logger.error(exp);
			if (hout != null) {
				hout.out(escapeHtml(exp.getMessage()));
				hout.out("</body>");
				hout.out("\n");
			}
			// Checked exceptions are always rethrown after their escaped message has been written.
			throw new javax.servlet.ServletException(exp);
		}
		finally {
			// Runs on every path, including the early returns after the frameset and after a
			// missing viewer.
			Protocol.unbind();
		}
	}
	/**
	 * Null passes through. Five characters are escaped; "a<b" becomes "a&lt;b".
	 */
	static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String escapeScriptString(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&' || c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The URL is mapped to its internal form before lookup. A null from recreate means no object,
	 * and doGet then stops. The recreated object must be an ObjectViewer, or the cast throws
	 * ClassCastException, which doGet handles as a RuntimeException. retrieveWithClassChain runs
	 * on the same url before print.
	 */
	Node browse(URL url, HTMLOutput out, Node n, String s) throws Exception {
	    url = ServletUtils.getInternalUrl(url);
		ObjectViewer obj =
			(ObjectViewer) getDB().recreate(url);
			logger.debug("object "+obj);
		if (obj == null)
			return null;
		getDB().retrieveWithClassChain(url);
		return obj.print(out, n, s);
	}
}
