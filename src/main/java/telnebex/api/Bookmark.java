package telnebex.api;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A stored invocation URL, with an optional label.
 */
public class Bookmark {

    URL _url;

    String _label;

    /** File parameters (parameter URL -> File), sent as a multipart POST. */
    Map _files = new LinkedHashMap();

    public Bookmark(URL url) {
        _url = url;
    }

    public Bookmark(URL url, String label) {
        _url = url;
        _label = label;
    }

    public URL getURL() {
        return _url;
    }

    /** Runs the call through the current Protocol's executor log. */
    public MIMEObject execute() throws Exception {
        return execute(null);
    }

    /** Runs the call through the given executor log, or the current one when null. */
    public MIMEObject execute(BasicExecutorLog log) throws Exception {
        if (log == null)
            log = Protocol.getExecutorLog();
        if (log == null)
            return new BasicExecutorLog(this, Protocol.getHTTPTimeoutInSecs(), false).executeIt();
        return log.forBookmark(this).executeIt();
    }

    public String toString() {
        return (_label == null ? "" : _label + " ") + _url;
    }
}
