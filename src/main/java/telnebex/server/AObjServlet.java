/*
 * Abstract servlet that routes every GET and POST through one dispatcher. Requests under the test
 * or explorer paths go to built-in handlers. Multipart uploads, requests carrying the RDF method
 * parameter and all other requests go to the abstract methodCall or getObject. The
 * method-parameter path copies request parameters into a Parameters map and sets the thread-local
 * language setting only for the duration of that call, restoring it afterwards. Static helpers
 * write status, headers and bodies and flush the response. Subclasses supply the upload temp
 * directory, object retrieval and the seven-argument methodCall.
 */
package telnebex.server;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import telnebex.api.Bookmark;
import telnebex.api.MIMEObject;
import telnebex.api.Parameters;
import telnebex.api.ThreadLocalLanguageSetting;
import telnebex.api.ThreadLocalLanguageSettingStorage;
import telnebex.api.WebExecutorLog;
import telnebex.api.utils.FileUtils;
import telnebex.api.utils.XMLUtils;
import telnebex.util.HTMLForm;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AObjServlet extends HttpServlet {
   /**
    * doIt sends any request URI that starts with this prefix to explorerHandler.
    */
   static final String EXPLORER_PATH  = "/explorer/";

   /**
    * explorerHandler appends this to the URL on the first step and strips it on the second, so its
    * presence tells the two steps apart.
    */
   static final String REDIRECT_SUFFIX = "/e11";
   
   static final String TEST_PATH = "/test/";
   
   public static final String OBJ_PATH = "/obj";
   
   private static Log logger = LogFactory.getLog(AObjServlet.class);

   public abstract File getTemporaryDir() throws Exception;

   public abstract void getObject(HttpServletRequest rreq, HttpServletResponse rres) throws Exception;

   /**
    * Returns null when the parameter is absent; a present but malformed value throws
    * MalformedURLException.
    */
   public static URL getParamAsURL(HttpServletRequest req, String param) throws Exception {
      String s = req.getParameter(param);
      if (s == null)
         return null;
      else
         return new URL(s);
   }

   public static URL getOpID(HttpServletRequest req) throws Exception {
      return getParamAsURL(req, "opid");
   }

   public static URL getOnAccessGranted(HttpServletRequest req) throws Exception {
      return getParamAsURL(req, "onAccessGranted");
   }

   public static URL getOnAccessRefused(HttpServletRequest req) throws Exception {
      return getParamAsURL(req, "onAccessRefused");
   }

   public static URL getOnAccessChallenged(HttpServletRequest req) throws Exception {
      return getParamAsURL(req, "onAccessChallenged");
   }

   public static URL getOnAccessCancelled(HttpServletRequest req) throws Exception {
      return getParamAsURL(req, "onAccessCancelled");
   }

   URL getFullURL(HttpServletRequest req) throws MalformedURLException {
      String q = req.getParameter("queryString");
      if ((q == null) || (q.length() == 0))
         q = req.getQueryString();

      return new URL(req.getRequestURL() + (q != null ? "?" + q : ""));
   }

   /**
    * Passes null as the cancel URL, so callers of this overload cannot supply one.
    */
   public   void methodCall(HttpServletRequest req, HttpServletResponse res, String method, Parameters pars,URL onAccessGranted, URL onAccessRefused) throws Exception {
     methodCall(req,res,method,pars,onAccessGranted,onAccessRefused,null);
   }

   public  abstract void methodCall(HttpServletRequest req, HttpServletResponse res, String method, Parameters pars,URL onAccessGranted, URL onAccessRefused,URL onAccessCancelled) throws Exception ;

   /**
    * Builds the parameter map from a plain request and calls the abstract methodCall with the
    * method name taken from the request separately.
    */
   void methodCall(HttpServletRequest req, HttpServletResponse res) throws Exception {
     logger.debug("[AObjServlet][methodCall] request = " + req + ", response = " + res + ", sessionId = " + req.getSession().getId());
      String userAgent = req.getHeader("User-agent");

      Parameters pars = new Parameters();
      for (Enumeration e = req.getParameterNames(); e.hasMoreElements();) {
         String s = (String) e.nextElement();
         String v = req.getParameter(s);
         // The method name is excluded from pars because it is passed as its own argument.
         if (!s.equals("http://www.telnebex.org/rdf/method"))
            pars.put(s, v);

         // The RDF password key is compared case-insensitively and "userPassword" exactly, and
         // only the logged value is masked; pars still receives the real value.
         if (s.toLowerCase().equals("http://www.telnebex.org/rdf/server/login#userpassword") 
            || (s.equals("userPassword"))){
                 logger.debug("[AObjServlet][methodCall] WEB param: " + s + " = ********");
         }
         else{
            logger.debug("[AObjServlet][methodCall] WEB param: " + s + " =  " + v);
         }
         
         logger.debug("[AObjServlet][methodCall] getRequestURL: " + req.getRequestURL().toString());
      }

      // save original settings from thread local
      ThreadLocalLanguageSetting localLanguageSettingBeforeMethodCall = ThreadLocalLanguageSettingStorage.get();

      //just before calling the method, put the appropriate value in the threadlocal so it can be retrieved
      //lower in the stack.
      String language = (String)pars.get("language");
      // Only "mul", in any letter case, switches to multi-language; any other value leaves the
      // thread's existing setting in place.
      if (language != null && language.equalsIgnoreCase("mul")) {
         ThreadLocalLanguageSettingStorage.set(ThreadLocalLanguageSetting.MULTI_LANGUAGE);
      }

      // The finally block restores the saved value even if the call throws, so a pooled thread
      // does not carry this request's language setting into the next request.
      try {
         // this is where the method will actually be called -->
         methodCall(req, res, req.getParameter("http://www.telnebex.org/rdf/method"), pars, getOnAccessGranted(req), getOnAccessRefused(req), getOnAccessCancelled(req));
      } finally {
         // set the ThreadLocal back to the saved setting
         ThreadLocalLanguageSettingStorage.set(localLanguageSettingBeforeMethodCall);
      }

   }

   //----------------------------------------------------------------------------------------------
   public static void sendHeader(HttpServletResponse res, int status, String type) throws IOException {
      // Sets only the status and content type, writes no body and does not commit the response.
      res.setStatus(status);
      res.setContentType(type);
   }
   public static void sendHeader(HttpServletResponse res, int status, String type, String encoding, String location) throws IOException {
      sendHeader(res,status, type);
      // A null encoding or location simply leaves that header unset.
      if (encoding != null)
         res.setHeader("Content-Encoding", encoding);
      if (location != null)
         res.setHeader("Location", location);
   }

   /**
    * println appends a line terminator after msg, and flushBuffer commits the response, so headers
    * cannot be changed after this returns.
    */
   public static void sendAnswer(HttpServletResponse res, int status, String type, String encoding, String location, String msg) throws IOException {
      sendHeader(res, status, type, encoding, location);

      ServletOutputStream o = res.getOutputStream();

      o.println(msg);
      o.flush();
      res.flushBuffer();
   }

   public static void sendAnswer(HttpServletResponse res, int status, String type, String msg) throws IOException {
      sendAnswer(res, status, type, null, null, msg);
   }

   public static void sendAnswer(HttpServletResponse res, String type, String msg) throws IOException {
      sendAnswer(res, HttpServletResponse.SC_OK, type, msg);
   }

   /**
    * Writes the bytes unchanged with no terminator, then commits the response the same way as the
    * text variant.
    */
   public static void sendAnswer(HttpServletResponse res, int status, String type, byte msg[]) throws IOException {
      sendHeader(res, status, type);

      ServletOutputStream o = res.getOutputStream();

      o.write(msg);
      o.flush();
      res.flushBuffer();
   }
   
   /**
    * Chooses the output by MIME type: "text/url" becomes an HTTP redirect to the content, which
    * ignores the status code. "text/xml" and "text/telnebex-stat" are written with a charset in
    * the content type, and other types are written without one. AOp.redirect produces the
    * "text/url" objects handled here.
    */
   public static void sendMIMEAnswer(HttpServletResponse res, MIMEObject o) throws Exception {
	   logger.debug("[sendMIMEAnswer");
	   try {
		   int status = o.getStatusCode();
		   logger.debug("status=" + status);

		   
		   if (o.getType().equals("text/url")) {
			   logger.debug("[return as URL");
			   res.sendRedirect(o.getContent());
			   return;
		   }
		   if (o.getType().equals("text/xml")) {
			   logger.debug("[return as XML");

			   // When the object reports an encoding, XMLUtils.defaultEncoding is used as the
			   // charset; otherwise the object's own XML character encoding is used.
			   String enc = o.getEncoding() != null ? XMLUtils.defaultEncoding : o.getXMLCharacterEncoding();
			   String type = o.getType() + "; charset=" + enc;

			   sendHeader(res, status, type, o.getEncoding(), null);
			   
			   ServletOutputStream out = res.getOutputStream();
			   
			   o.output(out, enc);
		   } else if (o.getType().equals("text/telnebex-stat")) {
			   logger.debug("[return as " + o.getType());
			   String enc = XMLUtils.defaultEncoding;
			   String type = o.getType() + "; charset=" + enc;

			   sendHeader(res, status, type, o.getEncoding(), null);
			   
			   ServletOutputStream out = res.getOutputStream();
			   
			   // Content-Length is only sent when the object reports a positive size; otherwise
			   // the length is left to the container.
			   if (o.getContentSize() > 0) {
				   res.setContentLength(o.getContentSize());
			   }
			   
			   o.output(out, enc);
		   } else {
			   logger.debug("[return as " + o.getType());
			   sendHeader(res, status, o.getType(), o.getEncoding(), null);

			   ServletOutputStream out = res.getOutputStream();
			   // A null charset is passed, so the object writes its content without character
			   // conversion chosen here.
			   o.output(out, null);
		   }
		   logger.debug("return]");

		   logger.debug("sendMIMEAnswer]");
	   } catch (Exception e) {
		   // The failure is logged here and then rethrown so the caller still sees it.
		   logger.error(e,e);
		   throw e;
	   }
   }

   public static void sendAnswer(HttpServletResponse res, String type, byte msg[]) throws IOException {
      sendAnswer(res, HttpServletResponse.SC_OK, type, msg);
   }

   /**
    * Status is 500 and err becomes the container's error message.
    */
   public static void sendError(HttpServletResponse res, String err) throws IOException {
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, err);
   }

   public static void sendHTML(HttpServletResponse res, String s) throws IOException {
      sendAnswer(res, "text/html", s);
   }

   public static void printHeader(HttpServletRequest req, String hn) {
      // credentials and session cookies are masked
      boolean secret = "Authorization".equalsIgnoreCase(hn) || "Cookie".equalsIgnoreCase(hn);
      Enumeration e = req.getHeaders(hn);
      while (e.hasMoreElements())
         logger.debug("HEADER " + hn + "=" + (secret ? maskHeader(e.nextElement()) : e.nextElement()));
   }

   /**
    * The value is ignored, so a masked header never reveals its length or content.
    */
   private static String maskHeader(Object value) {
      return "********";
   }

   /**
    * Logs every header by name through printHeader, then the client address.
    */
   public static void printHeaders(HttpServletRequest req) {
      Enumeration e = req.getHeaderNames();

      while (e.hasMoreElements()) {
         String hn = (String) e.nextElement();
         printHeader(req, hn);
      }

      logger.debug("request.getRemoteAddr()=" + req.getRemoteAddr());
   }

   //----------------------------------------------------------------------------------------------
   void doIt(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
      printHeaders(req);

      try {
         // check if its a test or an explorer operation
         if (req.getRequestURI().startsWith(TEST_PATH)) {
            testHandler(req, res);
            return;
         } else if (req.getRequestURI().startsWith(EXPLORER_PATH)) {
            explorerHandler(req, res);
            return;
         }

         HttpSession session = req.getSession(true);

         // check if authentication for this session has already taken place; if not, then
         // initialize to a null value
         if (session != null & session.isNew()) {
            // A freshly created session gets an explicit null user, which AOp.getSessionUser then
            // returns until a login sets one.
            AOp.setSessionUser(session, null);
         }

         // Check that we have a file upload request
         boolean isMultipartContent = FileUpload.isMultipartContent(req);

         if (isMultipartContent) {
            String method = null;
            URL onAccessGranted = null, onAccessRefused = null, onAccessCancelled = null;
            Parameters pars = new Parameters();

            // see if file upload related
            File tempDir = getTemporaryDir();
            // Upload parts up to 10 * 1024 * 1024 = 10485760 bytes stay in memory, and larger ones
            // are buffered in the temporary directory. A size maximum of -1 disables the total
            // request size limit.
            int maxMemorySize = 10 * 1024 * 1024;
            long maxRequestSize = -1;

            // DiskFileUpload can handle single file uploads using the FileItem
            // interface
            DiskFileUpload upload = new DiskFileUpload();
            // set repository path
            upload.setRepositoryPath(tempDir.toString());
            // set size threshold
            upload.setSizeThreshold(maxMemorySize);
            // set max request size
            upload.setSizeMax(maxRequestSize);

            // parse request
            List items = upload.parseRequest(req);

            Iterator iter = items.iterator();
            while (iter.hasNext()) {
               FileItem item = (FileItem) iter.next();

               String name = item.getFieldName();
               String val;

               // Form fields contribute their text. File parts are written to a new temp file, and
               // the parameter value is that file's path, not its content.
               if (item.isFormField()) {
                  val = item.getString();
               } else {
                  File tmpFile = FileUtils.createTempFile("attachment_data",".dat");
                  val = tmpFile.toString();

                  item.write(tmpFile);
               }
               // The method name and the three access URLs are taken out of the form; every other
               // field goes into pars. A malformed URL field aborts the request.
               if (name.equals("http://www.telnebex.org/rdf/method"))
                  method = val;
               else if (name.equals("onAccessGranted"))
                  onAccessGranted = new URL(val);
               else if (name.equals("onAccessRefused"))
                  onAccessRefused = new URL(val);
               else if (name.equals("onAccessCancelled"))
                  onAccessCancelled = new URL(val);
               else
                  pars.put(name, val);

            }

            methodCall(req, res, method, pars, onAccessGranted, onAccessRefused, onAccessCancelled);
         } else if (req.getParameter("http://www.telnebex.org/rdf/method") != null) {
         logger.debug("[AObjServlet][doIt] calling methodCall");
            methodCall(req, res);
         } else {
         logger.debug("[AObjServlet][doIt] calling getObject");
            getObject(req, res);
         }
      } catch (Exception exp) {
         // Every failure, checked or not, is logged and rethrown wrapped in a ServletException.
         logger.error(exp);
         
         throw new ServletException(exp);
      }
   }

   /**
    * GET and POST share doIt, so both verbs dispatch identically.
    */
   public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
      logger.debug("doGET");
      doIt(req, res);
   }

   public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
      logger.debug("doPOST");

      doIt(req, res);

   }

   void explorerHandler(HttpServletRequest req, HttpServletResponse res) throws Exception {
      String r = getFullURL(req).toString();
      if (r.endsWith(REDIRECT_SUFFIX)) {
         String fullURL = r;
         String origURL = fullURL.substring(0, fullURL.length() - REDIRECT_SUFFIX.length());
         logger.debug("explorerHandler(" + fullURL + ") final redirect to: " + origURL);
         sendAnswer(res, "application/telnebex-explorer", origURL);
      } else {
         String redirect = r + REDIRECT_SUFFIX;
         logger.debug("explorerHandler(" + r + ") print message and redirect to" + redirect);
         String msg = null;
         try {
            // The redirect is escaped before it is inserted into the template, since it comes from
            // the request URL and query.
            HTMLForm form = new HTMLForm("execute.html");

            form.set("redirect", escapeHTML(redirect));
            msg = form.getText();
         } catch (IOException ex) {
            // This built-in page is the fallback used only when the form template cannot be read.
            msg = "You are executing a Telnebex Explorer command.\n<p>If the Telnebex Explorer is installed on your PC <a href=\"" + escapeHTML(redirect) + "\">click here</a>" + " to start it and execute the operation."
               + "\n<p>If the Telnebex Explorer is <b>not</b> installed on your PC you can" + " " + "\n<li>" + "<a href=http://www.telnebex.org/test/explorer/>download<a> and install it.";
         }
         sendAnswer(res, HttpServletResponse.SC_OK, "text/html", msg);
      }
   }

   /**
    * "&" is replaced first so the entities added by later replacements are not escaped again. For
    * example, a"b&c becomes a&quot;b&amp;c.
    */
   private static String escapeHTML(String s) {
      return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
   }

   /**
    * Runs a fixed bookmarked command through WebExecutorLog and shows its content as HTML. A null
    * result sends nothing further, and any exception becomes a 500 carrying the message.
    */
   void testHandler(HttpServletRequest req, HttpServletResponse res) throws Exception {
      Bookmark op;

      String testCommand = "http://testhost.example:8080/obj/Catalog/TA2_7728?http%3A%2F%2Fwww.telnebex.org%2Frdf%2Fmethod=http%3A%2F%2Fwww.telnebex.org%2Frdf%2FDataset%2FTabulation&http%3A%2F%2Fwww.telnebex.org%2Frdf%2FDataset%2FTabulation%23condition=&http%3A%2F%2Fwww.telnebex.org%2Frdf%2FDataset%2FTabulation%23keys=&http%3A%2F%2Fwww.telnebex.org%2Frdf%2FDataset%2FTabulation%23mergeVariables=&http%3A%2F%2Fwww.telnebex.org%2Frdf%2FDataset%2FTabulation%23variables=v1.F1+BY+v2.F1&http%3A%2F%2Fwww.telnebex.org%2Frdf%2FDataset%2FTabulation%23weights=";

      op = new Bookmark(new URL(testCommand), "testop");

      HttpSession session = req.getSession(true);
      // The session is created and its protocol set before execution, since the executor receives
      // this request and response.
      ServletUtils.setProtocol(session);
      MIMEObject o;
      try {
         o = new WebExecutorLog(op, req, res).executeIt();

         if (o == null)
            return;

         String content = o.getContent();

         sendHTML(res, "Final result is:<p>" + content);

      } catch (Exception e) {
         sendError(res, "An error occurred:<p>" + e.getMessage());
      }
   }
}
