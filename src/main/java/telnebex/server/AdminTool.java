/*
 * Serves an admin request in a fixed order on the calling thread. It installs a WebExecutorLog
 * bound to this request and response, then runs the server report through the stored ServerHome.
 * Next it executes an optional bookmark built from the request parameters, and finally renders
 * index.xml or its template through AdministratorInterface.xsl into the response. getServerUrl
 * supplies the scheme, host and port that every step builds its URLs from.
 */
package telnebex.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import telnebex.api.Bookmark;
import telnebex.api.Protocol;
import telnebex.api.WebExecutorLog;
import telnebex.api.common.ServerHome;
import telnebex.api.utils.FileUtils;
import telnebex.api.utils.Host;
import telnebex.api.utils.StringUtils;
import telnebex.client.Init;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.configuration.TelnebexProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.InputSource;

public class AdminTool {
    private static Log logger = LogFactory.getLog(AdminTool.class);

    /**
     * registerThread must run first, because doOperationsOnHome reads the executor log back
     * through Protocol.getExecutorLog. Protocol.unbind runs in finally whether or not a step
     * failed.
     */
    public void setUp(HttpServletRequest request, HttpServletResponse response,
            ServletConfig servletConfig) throws Exception {
        try {
            registerThread(request, response);
            doOperationsOnHome(request);
            doOperations(request);
            doTransformation(request, response, servletConfig);
        } catch (Exception e) {
            logger.error(e, e);
            // A redirect is only possible while nothing has reached the client; once
            // doTransformation has started writing, the error is only logged.
            if (!response.isCommitted()) response.sendRedirect("/admin/");
        } finally {
            Protocol.unbind();
        }
    }

    private void doOperations(HttpServletRequest request) throws Exception {
        if (request.getParameter("_cancelled") != null
                && request.getParameter("_cancelled").equals("true")) return;
        String home = request.getParameter("home");
        if (home == null || home.length() == 0) return;
        if (!home.startsWith(getServerUrl(request) + "/")) return;
        StringBuffer buffer = new StringBuffer();
        buffer.append(home);
        buffer.append("?");
        Map map = request.getParameterMap();
        Set keys = map.keySet();
        Iterator iterator = keys.iterator();
        boolean first = true;
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            if (key.equals("home")) continue;
            String values[] = request.getParameterValues(key);
            // Each value of a repeated parameter becomes its own key=value pair, and first keeps
            // the & off the front of the query.
            for (int i = 0; i < values.length; i++) {
                if (!first) buffer.append("&");
                first = false;
                buffer.append(URLEncoder.encode(key, "UTF-8"));
                buffer.append("=");
                buffer.append(URLEncoder.encode(values[i], "UTF-8"));
            }
        }
        Bookmark bookmark = new Bookmark(new URL(buffer.toString()));
        // An IOException from the bookmark is logged and swallowed so the page is still rendered;
        // other exceptions reach setUp.
        try {
            bookmark.execute();
        } catch (IOException e) {
            logger.error(e, e);
        }
    }

    /**
     * While the ServerHome report runs, the cancel target is the server root and the refuse and
     * grant targets are /admin. Afterwards the cancel target moves to /admin as well.
     */
    private void doOperationsOnHome(HttpServletRequest request)
            throws Exception {
        String serverUrl = getServerUrl(request);
        System.out.print("[AdminTool]serverUrl = " + serverUrl);
        WebExecutorLog executor = (WebExecutorLog) Protocol.getExecutorLog();
        executor.setOnAccessCancelled(new URL(serverUrl + "/"));
        executor.setOnAccessRefused(new URL(serverUrl + "/admin"));
        executor.setOnAccessGranted(new URL(serverUrl + "/admin"));
        String serverHome = serverUrl + "/obj/cServerHome/ServerHome";
        ServerHome home = (ServerHome) Protocol.getDB().retrieve(serverHome);
        home.getServer().GetReport().execute();
        executor.setOnAccessCancelled(new URL(serverUrl + "/admin"));
        executor.setOnAccessRefused(new URL(serverUrl + "/admin"));
    }

    private String getServerUrl(HttpServletRequest request) {
        StringBuffer serverUrl = new StringBuffer();
        if (request.isSecure()) serverUrl.append("https://");
        else
            serverUrl.append("http://");
        serverUrl.append(request.getServerName());
        serverUrl.append(":");
        serverUrl.append(request.getServerPort());
        return serverUrl.toString();
    }

    private void registerThread(HttpServletRequest request,
            HttpServletResponse response) {
        // Init.lightInit failures are dropped so that registering the executor log below is still
        // attempted.
        try {
            Init.lightInit();
        } catch (Exception err) {
            // initialisation failures are ignored
        }
        try {
            AdminHtmlViewer viewer = new AdminHtmlViewer(response);
            WebExecutorLog exe = new WebExecutorLog(null, request, response,
                    viewer);
            ServletUtils.setProtocol(request.getSession());
            Protocol.setExecutorLog(exe);
        } catch (Exception e) {
            logger.error(e, e);
        }
    }

    /**
     * A non-empty startFrom selects index.xml.template and fills its upper- and lower-case
     * placeholders with the HTML-escaped value; otherwise index.xml is used as is. Either page
     * then gets the server URL and name, is written to a uniquely named file in the temporary
     * directory, and is transformed from there.
     */
    private void doTransformation(HttpServletRequest request,
            HttpServletResponse response, ServletConfig servletConfig)
            throws IOException {
        response.setContentType("text/html; charset=UTF-8");
        ServletOutputStream out = response.getOutputStream();
        try {
            TransformerFactory tFactory = TransformerFactory.newInstance();
            String ctx = servletConfig.getServletContext().getRealPath("")
                    + "/";
            String index = ctx + "index.xml";
            String startFrom = request.getParameter("startFrom");
            System.out.println("[AdminTool]start from " + startFrom);
            String serverUrl = getServerUrl(request);
            System.out.println("[AdminTool]serverUrl = " + serverUrl);
            String template = ctx + "index.xml.template";
            String page;
            if (startFrom != null && !startFrom.equals("")) {
                page = getPage(template);
                page = StringUtils.replace(page, "%%STARTFROMLOWERCASE%%",
                        ServletUtils.escapeHtml(startFrom.toLowerCase()));
                page = StringUtils.replace(page, "%%STARTFROMUPPERCASE%%",
                        ServletUtils.escapeHtml(startFrom.toUpperCase()));
            } else {
                page = getPage(index);
            }
            page = StringUtils.replace(page, "%%SERVERURL%%", serverUrl);
            page = StringUtils.replace(page, "%%SERVERNAME%%", TelnebexProperties.getServer());
            String toOpen = TelnebexConfig.getTemporaryDir() + "/index"
                    + Host.getUniqueID() + ".xml";
            FileUtils.writeAll(new File(toOpen), page);
            System.out.println("[AdminTool]to open = " + toOpen);
            // Documents referenced during the transformation are fetched by executing their hrefs
            // as Bookmarks.
            URIResolver resolver = new AdminURIResolver(request.getSession()
                    .getId());
            tFactory.setURIResolver(resolver);
            Source xmlSource = new SAXSource(
                    new InputSource(new URL("file", "", toOpen).openStream()));
            Source xslSource = new StreamSource(new URL("file", "", ctx
                    + "AdministratorInterface.xsl").openStream());
            Transformer transformer = tFactory.newTransformer(xslSource);
            transformer.transform(xmlSource, new StreamResult(out));
        } catch (Exception e) {
            System.out.println("[AdminTool]error " + e);
            out.write(String.valueOf(e.getMessage()).getBytes("UTF-8"));
        }
        out.flush();
        out.close();
    }

    /**
     * Reads the whole file in one read sized by available() and decodes it with the platform
     * default charset.
     */
    public String getPage(String index) throws Exception {
        File file = new File(index);
        FileInputStream fis = new FileInputStream(file);
        byte[] bytes = new byte[fis.available()];
        fis.read(bytes);
        fis.close();
        return new String(bytes);
    }
}
