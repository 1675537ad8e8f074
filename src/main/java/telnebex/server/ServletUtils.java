/*
 * Servlet helpers for three jobs: writing a request's headers, parameters, cookies and session as
 * HTML for debugging; reading client and proxy details from headers and DNS; and keeping URL
 * "views" and a completion flag in ThreadInfo. setViews binds the agent view (the server part of
 * the request URL) and the user view (the configured bind URL picked by whether the request is
 * secure). The no-argument getters and getOriginalUrl read those bindings back, so setViews must
 * run first, and unbindViews removes them. setProtocol keeps one Protocol per HTTP session under
 * the TELNEBEX_PROTOCOL attribute.
 */
package telnebex.server;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import telnebex.api.Protocol;
import telnebex.api.utils.Host;
import telnebex.api.utils.ThreadInfo;
import telnebex.api.utils.URLUtils;
import telnebex.server.configuration.TelnebexConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServletUtils
{
    private static Log logger = LogFactory.getLog(ServletUtils.class);        
    /**
     * ThreadInfo keys under which setViews stores the agent view and the user view and from which
     * the no-argument getters read them.
     */
    static final String AGENT_VIEW="request.url";
    static final String USER_VIEW="server.url";
    public static final String COMPLETE = "complete";
    /**
     * Session attribute name under which setProtocol stores and later finds the session's
     * Protocol.
     */
    public static final String TELNEBEX_PROTOCOL = "TELNEBEX_PROTOCOL";
    
    /**
     * Numbers each new Protocol; it is only incremented inside the synchronized setProtocol, so
     * two sessions created together never get the same number.
     */
    static int __sessionCounter;

    static public void printDebugAsHTML( HttpServletRequest request, HttpServletResponse response )
    throws java.io.IOException, ServletException
    {
	    // The content type is set before printDebugInfo obtains the response writer, because the
	    // servlet API ignores a charset change made after getWriter has been called.
	    response.setContentType("text/html");
	    printDebugInfo(request,response);
    }
    
    /**
     * Counts distinct parameter names, not values; a request with no parameters gives 0, and
     * ?a=1&a=2 gives 1.
     */
    static public int numParameters(HttpServletRequest request)
    {
	    Enumeration e = request.getParameterNames();
	    int num=0;
	    while (e.hasMoreElements()) {
		    e.nextElement();
		    num++;
	    }
	    return num;
    }
    
    static public String getDebugInfo( HttpServletRequest request, HttpServletResponse response )
    throws java.io.IOException, ServletException
    {
        // Renders into a StringWriter, so the HTML comes back as a string and nothing is written
        // to the response.
        StringWriter writer = new StringWriter();
        printDebugInfo(request, response, new PrintWriter(writer));
        return writer.toString();
    }
    
    static public void printDebugInfo( HttpServletRequest request, HttpServletResponse response )
    	    throws java.io.IOException, ServletException
    {
        printDebugInfo(request, response, response.getWriter());
    }

    // Writes headers, parameters, request details, cookies and session data as HTML.
    static public void printDebugInfo( HttpServletRequest request, HttpServletResponse response, PrintWriter writer )
    throws java.io.IOException, ServletException
    {	    
	    writer.println("<title>HTTP Call DebugInfo Info</title>");
	    writer.println("<body bgcolor=white>");
	    writer.println("<h1>HTTP Call DebugInfo Info</h1>");
	    writer.println("<h2>Headers</h2>");
	    writer.println("<table border=\"0\" width=\"100%\">");
	    Enumeration names = request.getHeaderNames();
	    for (; names.hasMoreElements();) {
		    String name = (String) names.nextElement();
		    writer.println("<tr>");
		    writer.println("  <th align=\"right\">" + escapeHtml(name) + ":</th>");
		    writer.println("  <td>" + escapeHtml(request.getHeader(name)) + "</td>");
		    writer.println("</tr>");
	    }
	    writer.println("</table>");
	    writer.println("<h2>Parameters</h2>");
	    Enumeration e = request.getParameterNames();
	    for (; e.hasMoreElements();) {
		    String name = (String) e.nextElement();
		    String value = request.getParameter(name);
		    writer.println("<br>" + escapeHtml(name) + " = " + escapeHtml(value));
	    }

	    writer.println("<h2>Misc</h2>");

	    writer.println("<p>HTTP method =<b>" + escapeHtml(request.getMethod()) + "</b>");
	    writer.println("<p>requestURL =<b>" + escapeHtml(request.getRequestURL()) + "</b>");
	    writer.println("<p>getContextPath() =<b>" + escapeHtml(request.getContextPath()) + "</b>");
	    writer.println("<p>getPathInfo() =<b>" + escapeHtml(request.getPathInfo()) + "</b>");
	    writer.println("<p>getPathTranslated()  =<b>" + escapeHtml(request.getPathTranslated()) + "</b>");
	    writer.println("<p>getQueryString()  =<b>" + escapeHtml(request.getQueryString()) + "</b>");
	    writer.println("<p>getRequestURI()  =<b>" + escapeHtml(request.getRequestURI()) + "</b>");
	    writer.println("<p>getServletPath()  =<b>" + escapeHtml(request.getServletPath()) + "</b>");

	    Cookie[] cookies = request.getCookies();

	    // The null check covers requests without cookies; the "Cookies:" heading is printed only
	    // before the first cookie, so without cookies no cookie section appears at all.
	    for (int i = 0; cookies != null && i < cookies.length; i++) {
		    if (i == 0)
			    writer.println("<p>Cookies:");
		    Cookie c = cookies[i];
		    String name = c.getName();
		    String value = c.getValue();
		    writer.println("<p><b>" + escapeHtml(name) + "</b> = <b>" + escapeHtml(value) + "</b>");
	    }

	    // Passing false only reads an existing session, so viewing the debug page never creates
	    // one.
	    HttpSession session = request.getSession(false);
	    if (session == null)
		    writer.println("<p>session not present");
	    else {
		    writer.println("<p>Session data:");
		    writer.println("<p>class=" + session.getClass());
		    writer.println("<p>ID=" + session.getId());
		    writer.println("<p>isNew=" + session.isNew());
		    writer.println("<p>creation time=" + new Date(session.getCreationTime()));
		    writer.println("<p>lastAccessedTime=" + new Date(session.getLastAccessedTime()));
		    writer.println("<p>maxInactiveInterval=" + session.getMaxInactiveInterval() + " secs");
		    writer.println("<p>");
		    writer.println("<p>Session attributes:");
		    Enumeration a = session.getAttributeNames();
		    for (; a.hasMoreElements();) {
			    String name = (String) a.nextElement();
			    String value = session.getAttribute(name).toString();
			    writer.println("<p><b>" + escapeHtml(name) + "</b> = <b>" + escapeHtml(value) + "</b>");
		    }
	    }

    }

    /**
     * String.valueOf turns null into "null", so absent headers or path info print as that text
     * instead of failing. The five HTML-special characters are escaped, e.g. a<b&c becomes
     * a&lt;b&amp;c.
     */
    static String escapeHtml(Object value) {
	    String s = String.valueOf(value);
	    StringBuilder sb = new StringBuilder(s.length());
	    for (int i = 0; i < s.length(); i++) {
		    char c = s.charAt(i);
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

    public static String getRemoteUser(HttpServletRequest request) {
	    // The X-Forwarded-For header value is returned as it stands, whether it holds one address
	    // or a comma-separated chain; the socket's remote address is used only when the header is
	    // absent.
	    String remoteUser = request.getHeader("X-Forwarded-For");

	    if (remoteUser != null)
		    return remoteUser;

	    return request.getRemoteAddr();
    }

    public static String getCredentials(HttpServletRequest _request) {
	    return _request.getHeader("Authentication");
    }

    public static String getVia(HttpServletRequest request) {
	    return request.getHeader("Via");
    }

    public static String getVia(HttpServletRequest request, String addProxy) {
	    String via = getVia(request);
	    // Extends the proxy chain, e.g. Via "1.1 a" plus addProxy "1.1 b" gives "1.1 a, 1.1 b";
	    // without a Via header the result is addProxy alone.
	    return via == null ? addProxy : via + ", " + addProxy;
    }

    public static String getRemoteHost(HttpServletRequest request) {
	    String remoteHost = ServletUtils.getRemoteUser(request);
	    return getHost(remoteHost);
    }

    public static String getHost(String host) {
	    try {
		    // Resolves, then reverse-looks-up the name; if no name is found InetAddress gives back
		    // the textual address, and any exception returns the input unchanged.
		    return InetAddress.getByName(host).getHostName();
	    } catch (Exception e) {
	    }

	    return host;
    }

    public static String[] getAllByName(String host) {
	    try {
		    InetAddress[] addresses = InetAddress.getAllByName(host);
		    String[] IPs = new String[addresses.length];
		    for (int i = 0; i < addresses.length; i++)
			    IPs[i] = addresses[i].getHostAddress();
		    return IPs;
	    } catch (Exception ex) {
		    // Any resolution failure gives an empty array rather than an exception, so callers
		    // cannot tell an unknown host from one with no addresses.
		    return new String[0];
	    }

    }
    public static String getHeaders(HttpServletRequest request) {
	    StringBuffer headers = new StringBuffer("Headers: [");
	    Enumeration<String> keys = request.getHeaderNames();
	    while (keys.hasMoreElements()) {
		    String name = keys.nextElement();
		    String value = request.getHeader(name);
		    // Each header becomes name:value followed by a newline, all inside "Headers: [" and
		    // "]"; only the first value of a repeated header is included.
		    headers.append(name+":"+value+"\n");
	    }
	    headers.append("]");

	    return headers.toString();
    }

    public static URL resolveOriginalUrl(URL url) throws Exception {
	    String ip = TelnebexConfig.getBindIP();

	    try {
		    
		    ip = InetAddress.getByName(url.getHost()).getHostAddress();

	    } catch (Exception e) {
	    }
	    // The result depends only on whether the URL's protocol is https: the configured secure or
	    // non-secure bind URL is returned.
	    return resolveOriginalUrl(ip, url.getProtocol().equals("https"));
    }

    public static URL resolveOriginalUrl(String ip, boolean secure) throws Exception {
	    if (secure)
		    return TelnebexConfig.getBindSecureURL();

	    return TelnebexConfig.getBindNonSecureURL();
    }

    public static URL getOriginalUrl(URL url) throws Exception {
	    URL base = URLUtils.getServer(url);
	    URL userView = ServletUtils.getUserView();
	    if (userView != null) {
		    // && binds tighter than ||, so this reads as (http and base equals the non-secure bind
		    // URL) or (https and base equals the secure bind URL); URLs pointing anywhere else are
		    // returned untouched.
		    if (base.getProtocol().equals("http") && base.equals(TelnebexConfig.getBindNonSecureURL()) || base.getProtocol().equals("https")
		                && base.equals(TelnebexConfig.getBindSecureURL()))
			    url = URLUtils.replace(url, resolveOriginalUrl(userView));
	    }
	    return url;
    }

    public static URL getInternalUrl(URL url) throws Exception {

	    // Puts the configured bind server URL in place of the URL's server part through
	    // URLUtils.replace.
	    return URLUtils.replace(url, TelnebexConfig.getBindServerURL());
    }

    public static void setViews(URL agentView, URL userView) {
	    ThreadInfo.bind(AGENT_VIEW, agentView);
	    ThreadInfo.bind(USER_VIEW, userView);
	    logger.debug("agentView=" + agentView + " userView=" + userView);
    }

    public static void unbindViews() {
	    ThreadInfo.unbind(AGENT_VIEW);
	    ThreadInfo.unbind(USER_VIEW);
    }

    public static void setViews(HttpServletRequest request) throws Exception {
	    setViews(getAgentView(request), getUserView(request));
    }

    public static URL getUserView(HttpServletRequest request) throws Exception {
	    // Resolves to TelnebexConfig's secure or non-secure bind URL according to
	    // request.isSecure().
	    return resolveOriginalUrl(getRemoteUser(request), request.isSecure());
    }

    public static URL getAgentView(HttpServletRequest request) throws Exception {
	    // Reduces the full request URL to its server part through URLUtils.getServer.
	    return URLUtils.getServer(new URL(request.getRequestURL().toString()));
    }

    public static URL getAgentView() {
	    // Returns null until setViews has bound a value, or after unbindViews.
	    return (URL) ThreadInfo.lookup(AGENT_VIEW);
    }

    public static URL getUserView() {
	    return (URL) ThreadInfo.lookup(USER_VIEW);
    }

    public static void setComplete(HttpServletRequest request) {
	    // Stores the raw "complete" parameter, which may be null; getComplete interprets it later.
	    ThreadInfo.bind(COMPLETE, request.getParameter("complete"));
    }

    public static boolean getComplete() {
	    String complete = (String) ThreadInfo.lookup(COMPLETE);
	    if (complete == null)
		    return false;
	    // True only for "yes" in any letter case; a missing parameter or any other value counts as
	    // false.
	    return complete.equalsIgnoreCase("yes");
    }
    
    /**
     * Static synchronized, so all callers share one class-wide lock that serialises the
     * check-then-set on the session attribute and the counter increment.
     */
    public static synchronized Protocol setProtocol(HttpSession session) throws Exception {
	    Protocol protocol = (Protocol) session.getAttribute(TELNEBEX_PROTOCOL);
	    if (protocol == null) {
		    // The new Protocol is named after Host.getCaller() plus the running session number,
		    // e.g. caller "x" and counter 4 give "x 4".
		    protocol = Protocol.newProtocol(Host.getCaller() + " " + __sessionCounter++);
		    session.setAttribute(TELNEBEX_PROTOCOL, protocol);
		    // Remaining lifetime in seconds: e.g. a 1800 s interval last accessed 300000 ms ago
		    // gives (1800000 - 300000) / 1000 = 1500.
		    long leftToLive = (session.getMaxInactiveInterval() * 1000 - (System.currentTimeMillis() - session.getLastAccessedTime())) / 1000;
		    logger.debug("new session will live for " + leftToLive + " secs."
		            + " maxInactiveTime=" + session.getMaxInactiveInterval() + " secs.");
	    } else {
		    long leftToLive = (session.getMaxInactiveInterval() * 1000 - (System.currentTimeMillis() - session.getLastAccessedTime())) / 1000;
		    logger.debug("refreshed session will live for " + leftToLive + " secs."
		            + " maxInactiveTime=" + session.getMaxInactiveInterval() + " secs.");
		    // Only a Protocol found already in the session is made current here; a newly created
		    // one is just stored and returned.
		    protocol.setAsCurrent();
	    }
	    return protocol;
    }

} // end ServletUtils
