/*
 * Builds and takes apart invocation URLs: getOpBookmark appends the encoded method URL and each
 * non-file parameter to the object's URL and keeps File values in the bookmark for upload.
 * getObjID and isObjectInvocation read such URLs back, and getFormLine with attr writes HTML input
 * fields.
 */
package telnebex.api;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import telnebex.rdf.RDFObject;

/**
 * Invocation URLs: &lt;objectURL&gt;?http://www.telnebex.org/rdf/method=&lt;methodURL&gt;&amp;&lt;paramURL&gt;=&lt;value&gt;...
 */
public class MethodInvocation {

    /** Builds the bookmark invoking the method on obj; File values go as a multipart upload. */
    public static Bookmark getOpBookmark(RDFObject obj, URL methodID, Parameters pars) throws Exception {
        StringBuffer sb = new StringBuffer(obj.getID().toString());
        // An ID that already has a query gets the method as one more pair: "/obj/a?x=1" becomes
        // "/obj/a?x=1&...".
        sb.append(sb.indexOf("?") < 0 ? "?" : "&");
        sb.append(URLEncoder.encode(Parameters.METHOD, "UTF-8")).append("=").append(URLEncoder.encode(methodID.toString(), "UTF-8"));
        Bookmark b = new Bookmark(null);
        for (Iterator i = pars.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            Object v = e.getValue();
            if (v instanceof File) {
                // File values stay out of the URL; the bookmark keeps them to send as a multipart
                // upload.
                b._files.put(e.getKey(), v);
                continue;
            }
            // An RDF object travels as its ID.
            if (v instanceof RDFObject)
                v = ((RDFObject) v).getID();
            sb.append("&").append(URLEncoder.encode(e.getKey().toString(), "UTF-8")).append("=").append(URLEncoder.encode(v.toString(), "UTF-8"));
        }
        b._url = new URL(sb.toString());
        return b;
    }

    /** The object part (path) of an invocation URL. */
    public static String getObjID(String url) {
        int pos = url.indexOf('?');
        if (pos >= 0)
            url = url.substring(0, pos);
        pos = url.indexOf("://");
        if (pos >= 0) {
            pos = url.indexOf('/', pos + 3);
            url = pos < 0 ? "" : url.substring(pos);
        }
        return url;
    }

    /** Whether the URL addresses an object (a GET of /obj/...) rather than a method. */
    public static boolean isObjectInvocation(URL url) {
        String q = url.getQuery();
        // The method key may appear raw or percent-encoded, so both forms rule out an object call.
        return url.getPath().indexOf("/obj/") >= 0
            && (q == null || (q.indexOf(Parameters.METHOD) < 0 && q.indexOf("http%3A%2F%2Fwww.telnebex.org%2Frdf%2Fmethod") < 0));
    }

    /** One HTML input field; value may be null. */
    public static String getFormLine(String inputType, String name, Object value) {
        return "<input type=\"" + inputType + "\" name=\"" + attr(name) + "\""
            + (value == null ? "" : " value=\"" + attr(value.toString()) + "\"") + ">";
    }

    public static String getJSessionCode(String sessionId) {
        return sessionId == null ? "" : ";jsessionid=" + sessionId;
    }

    static String attr(String s) {
        // Ampersands go first so the entities added after them are not escaped again.
        return s.replaceAll("&", "&amp;").replaceAll("\"", "&quot;").replaceAll("<", "&lt;");
    }
}
