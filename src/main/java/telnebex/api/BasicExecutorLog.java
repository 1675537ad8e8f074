/*
 * Runs one Bookmark's URL over HTTP and turns the reply into a MIMEObject. executeIt hands the
 * bookmark's URL and file map to call. call opens the connection through setUp, which sets
 * timeouts, Accept-Language and the current Protocol's cookies and turns off automatic redirects.
 * When files are present, call sends a multipart POST. It then stores any Set-Cookie headers back
 * into the Protocol and builds the result. forBookmark copies the timeout and logging settings so
 * that another bookmark runs the same way.
 */
package telnebex.api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Executes a Bookmark over HTTP in the current Protocol (its session cookies, the accepted
 * languages) with a timeout. File parameters go as a multipart POST.
 */
public class BasicExecutorLog {

    private static Logger logger = Logger.getLogger(BasicExecutorLog.class);

    /**
     * The bookmark whose URL and files executeIt sends.
     */
    Bookmark _op;

    /**
     * Used by setUp as both the connect and the read timeout in milliseconds, so 30 gives 30000
     * ms; 0 means no timeout for HttpURLConnection.
     */
    int _timeoutSecs;

    /** Log each call and its result. */
    boolean _log;

    public BasicExecutorLog(Bookmark op, int timeoutSecs, boolean log) {
        _op = op;
        _timeoutSecs = timeoutSecs;
        _log = log;
    }

    public MIMEObject executeIt() throws Exception {
        return call(_op.getURL(), _op._files);
    }

    /** The log to run another bookmark the same way. */
    BasicExecutorLog forBookmark(Bookmark op) {
        return new BasicExecutorLog(op, _timeoutSecs, _log);
    }

    /**
     * A null or empty file map gives a plain request with the connection's default method on the
     * full URL; otherwise the body is a multipart POST.
     */
    MIMEObject call(URL url, Map files) throws Exception {
        if (_log)
            logger.info("executing " + url);
        Protocol protocol = Protocol.current();
        HttpURLConnection con;
        if (files == null || files.isEmpty()) {
            con = (HttpURLConnection) url.openConnection();
            setUp(con, protocol);
        } else {
            String u = url.toString();
            int pos = u.indexOf('?');
            con = (HttpURLConnection) new URL(pos < 0 ? u : u.substring(0, pos)).openConnection();
            setUp(con, protocol);
            Parameters pars = new Parameters();
            String method = pars.parseMethodQuery(url.getQuery());
            pars.put(Parameters.METHOD, method);
            // The boundary varies with the call time; it separates the parts and its "--" form
            // ends the body.
            String boundary = "----telnebex" + System.currentTimeMillis();
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = con.getOutputStream();
            try {
            // Text parts are written first, each value in UTF-8, then one part per file.
            for (Iterator i = pars.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                    + "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
            }
            for (Iterator i = files.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                File f = (File) e.getValue();
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                    + "\"; filename=\"" + f.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                // Each file is streamed as it is and closed even when the copy fails.
                InputStream in = new FileInputStream(f);
                try {
                    copy(in, out);
                } finally {
                    in.close();
                }
                out.write("\r\n".getBytes("UTF-8"));
            }
            out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
        // Reading the status sends the request; the header fields and the body are read after it.
        int status = con.getResponseCode();
        // Cookies are kept only when a Protocol is current; the header name is matched
        // case-insensitively, and the status line's null key never matches.
        if (protocol != null) {
            for (Iterator i = con.getHeaderFields().entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                if ("Set-Cookie".equalsIgnoreCase((String) e.getKey()))
                    protocol.keepCookies((List) e.getValue());
            }
        }
        MIMEObject result;
        if (status >= 300 && status < 400 && con.getHeaderField("Location") != null) {
            result = new MIMEObject("text/url", new URL(url, con.getHeaderField("Location")));
        } else {
            // For a status of 400 or more the body comes from the error stream, which may be null
            // and then leaves the content empty.
            InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                try {
                    copy(in, buf);
                } finally {
                    in.close();
                }
            }
            String type = con.getContentType();
            String charset = null;
            // For "text/html; charset=\"ISO-8859-1\"", this gives the charset ISO-8859-1 and the
            // type text/html.
            if (type != null && type.indexOf(';') >= 0) {
                int cs = type.toLowerCase().indexOf("charset=");
                if (cs >= 0)
                    charset = type.substring(cs + 8).replaceFirst("^\"", "").replaceAll("[\"; ].*$", "");
                type = type.substring(0, type.indexOf(';')).trim();
            }
            // With no content type the result is text/plain; a null charset keeps MIMEObject's
            // UTF-8 default.
            result = new MIMEObject(type == null ? "text/plain" : type, buf.toByteArray(), charset,
                con.getContentEncoding(), status);
        }
        if (_log)
            logger.info("result of " + url + ": " + result);
        return result;
    }

    void setUp(HttpURLConnection con, Protocol protocol) {
        con.setInstanceFollowRedirects(false);
        con.setConnectTimeout(_timeoutSecs * 1000);
        con.setReadTimeout(_timeoutSecs * 1000);
        // Locales da and en_GB give the header "da,en_GB".
        Locale[] locales = I18n.getAcceptedLocales();
        if (locales != null && locales.length > 0)
            con.setRequestProperty("Accept-Language", I18n.getLocalesAsString(locales));
        if (protocol != null && protocol.getCookies().length() > 0)
            con.setRequestProperty("Cookie", protocol.getCookies());
    }

    /**
     * Copies in 8 KB chunks until read returns no more bytes; it closes neither stream, which the
     * callers do.
     */
    static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;)
            out.write(buf, 0, n);
    }
}
