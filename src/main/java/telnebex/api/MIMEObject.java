package telnebex.api;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * The result of a call: a content type and its content (text/html, text/url for a redirect,
 * text/xml, text/plain, text/telnebex-stat, ...).
 */
public class MIMEObject {

    String _type;

    byte[] _content;

    /** Charset of the content bytes. */
    String _charset = "UTF-8";

    /** Content-Encoding, e.g. gzip; null for none. */
    String _encoding;

    int _status = 200;

    public MIMEObject(String type, String content) {
        _type = type;
        try {
            _content = content.getBytes(_charset);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /** A redirect to the URL. */
    public MIMEObject(String type, URL url) {
        this(type, url.toString());
    }

    MIMEObject(String type, byte[] content, String charset, String encoding, int status) {
        _type = type;
        _content = content;
        if (charset != null)
            _charset = charset;
        _encoding = encoding;
        _status = status;
    }

    public String getType() {
        return _type;
    }

    public String getContent() throws Exception {
        return new String(_content, _charset);
    }

    public int getStatusCode() {
        return _status;
    }

    public void setUnauthorizedCode() {
        _status = 401;
    }

    public String getEncoding() {
        return _encoding;
    }

    public boolean isZipped() {
        return "gzip".equalsIgnoreCase(_encoding) || "x-gzip".equalsIgnoreCase(_encoding);
    }

    /** The encoding named in the XML declaration of the content, UTF-8 if none. */
    public String getXMLCharacterEncoding() throws Exception {
        String s = new String(_content, 0, Math.min(_content.length, 200), "ISO-8859-1");
        if (s.startsWith("<?xml")) {
            int end = s.indexOf("?>");
            int pos = s.indexOf("encoding=");
            if (pos > 0 && (end < 0 || pos < end)) {
                char q = s.charAt(pos + 9);
                int close = s.indexOf(q, pos + 10);
                if (close > 0)
                    return s.substring(pos + 10, close);
            }
        }
        return "UTF-8";
    }

    public int getContentSize() {
        return _content.length;
    }

    /** Writes the content; with a charset the text is written in it, else the bytes as they are. */
    public void output(OutputStream out, String charset) throws Exception {
        if (charset == null || isZipped())
            out.write(_content);
        else
            out.write(getContent().getBytes(charset));
        out.flush();
    }

    /** Writes the content bytes to the file at path. */
    public File getContentAsFile(String path) throws Exception {
        File f = new File(path);
        OutputStream out = new FileOutputStream(f);
        try {
            out.write(_content);
        } finally {
            out.close();
        }
        return f;
    }

    public String toString() {
        return "MIMEObject[" + _type + ", " + _content.length + " bytes]";
    }
}
