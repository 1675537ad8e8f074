package telnebex.api;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Executes a call for a web request, in the request's HTTP session: the access callbacks go along
 * with the call, and a challenge (a 401 page, e.g. the login form) is shown to the user through the viewer.
 */
public class WebExecutorLog extends BasicExecutorLog {

    /** Message of the RuntimeException thrown after a challenge page has been shown. */
    public static final String CHALLENGE = "Access challenged: the page asking for access has been shown.";

    HttpServletRequest _req;

    HttpServletResponse _res;

    HTMLViewer _viewer;

    URL _onAccessGranted, _onAccessRefused, _onAccessCancelled;

    public WebExecutorLog(Bookmark op, HttpServletRequest req, HttpServletResponse res) {
        this(op, req, res, null);
    }

    public WebExecutorLog(Bookmark op, HttpServletRequest req, HttpServletResponse res, HTMLViewer viewer) {
        super(op, Protocol.getHTTPTimeoutInSecs(), false);
        _req = req;
        _res = res;
        _viewer = viewer;
    }

    BasicExecutorLog forBookmark(Bookmark op) {
        WebExecutorLog log = new WebExecutorLog(op, _req, _res, _viewer);
        log._onAccessGranted = _onAccessGranted;
        log._onAccessRefused = _onAccessRefused;
        log._onAccessCancelled = _onAccessCancelled;
        return log;
    }

    public MIMEObject executeIt() throws Exception {
        StringBuffer url = new StringBuffer(_op.getURL().toString());
        add(url, "onAccessGranted", _onAccessGranted);
        add(url, "onAccessRefused", _onAccessRefused);
        add(url, "onAccessCancelled", _onAccessCancelled);
        MIMEObject result = call(new URL(url.toString()), _op._files);
        if (result.getStatusCode() == 401) {
            if (_viewer != null)
                _viewer.setPage(result);
            throw new RuntimeException(CHALLENGE);
        }
        return result;
    }

    /** The call goes in the web user's HTTP session, so that the user's login holds for it. */
    void setUp(HttpURLConnection con, Protocol protocol) {
        super.setUp(con, protocol);
        if (_req != null)
            con.setRequestProperty("Cookie", "JSESSIONID=" + _req.getSession().getId());
    }

    static void add(StringBuffer url, String name, URL value) throws Exception {
        if (value == null)
            return;
        url.append(url.indexOf("?") < 0 ? "?" : "&").append(name).append("=")
            .append(java.net.URLEncoder.encode(value.toString(), "UTF-8"));
    }

    public Bookmark getBookmark() {
        return _op;
    }

    /** The operation id (opid parameter) of the call, null if it has none. */
    public URL getOPIDURL() {
        try {
            Parameters pars = new Parameters();
            pars.parseMethodQuery(_op.getURL().getQuery());
            String opid = (String) pars.get("opid");
            return opid == null ? null : new URL(opid);
        } catch (Exception e) {
            return null;
        }
    }

    public HttpServletRequest getRequest() {
        return _req;
    }

    public void setOnAccessGranted(URL url) {
        _onAccessGranted = url;
    }

    public void setOnAccessRefused(URL url) {
        _onAccessRefused = url;
    }

    public void setOnAccessCancelled(URL url) {
        _onAccessCancelled = url;
    }
}
