package telnebex.api;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A client session with the servers: its object store (NetDB) and its HTTP session cookies.
 * The current protocol and the executor log are held per thread; a thread starts with the current
 * protocol of the thread that started it.
 */
public class Protocol {

    private static ThreadLocal __current = new InheritableThreadLocal();

    private static ThreadLocal __executorLog = new ThreadLocal();

    private static int __httpTimeoutInSecs = 600;

    String _name;

    NetDB _db = new NetDB();

    Map _cookies = new LinkedHashMap();

    Protocol(String name) {
        _name = name;
    }

    /** Start-up of a standalone client. */
    public static void init() throws Exception {
        newProtocol("main");
    }

    public static Protocol newProtocol() throws Exception {
        return newProtocol(Thread.currentThread().getName());
    }

    /** Creates a protocol and makes it the current one. */
    public static Protocol newProtocol(String name) throws Exception {
        Protocol p = new Protocol(name);
        telnebex.client.Init.setUpProtocolDB(p._db);
        p.setAsCurrent();
        return p;
    }

    public void setAsCurrent() throws Exception {
        __current.set(this);
    }

    /** Detaches the current protocol and executor log from the thread. */
    public static void unbind() {
        __current.set(null);
        __executorLog.set(null);
    }

    static Protocol current() {
        return (Protocol) __current.get();
    }

    public static NetDB getDB() {
        Protocol p = current();
        return p == null ? null : p._db;
    }

    public static void setExecutorLog(BasicExecutorLog log) throws Exception {
        __executorLog.set(log);
    }

    public static BasicExecutorLog getExecutorLog() throws Exception {
        return (BasicExecutorLog) __executorLog.get();
    }

    public static int getHTTPTimeoutInSecs() {
        return __httpTimeoutInSecs;
    }

    public static void setHTTPTimeoutInSecs(int secs) {
        __httpTimeoutInSecs = secs;
    }

    synchronized void keepCookies(List setCookies) {
        if (setCookies == null)
            return;
        for (Iterator i = setCookies.iterator(); i.hasNext();) {
            String c = ((String) i.next()).split(";")[0].trim();
            int pos = c.indexOf('=');
            if (pos > 0)
                _cookies.put(c.substring(0, pos), c.substring(pos + 1));
        }
    }

    synchronized String getCookies() {
        StringBuffer sb = new StringBuffer();
        for (Iterator i = _cookies.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (sb.length() > 0)
                sb.append("; ");
            sb.append(e.getKey()).append("=").append(e.getValue());
        }
        return sb.toString();
    }

    public String toString() {
        return "Protocol " + _name;
    }
}
