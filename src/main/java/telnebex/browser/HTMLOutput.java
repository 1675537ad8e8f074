/*
 * Extends the shared HTML writer with UTF-8 output and with links that call the object browser
 * back. The constructor stores the browser call URI, out encodes each piece of text and flushes
 * it, and browse builds action=LIST links from that URI. The static header and footer strings give
 * pages a full document shell with the same charset and style as the servlet's own pages.
 */
package telnebex.browser;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import telnebex.server.ServletUtils;

public class HTMLOutput extends telnebex.util.HTMLOutput {
	
	public static final String CHARSET="UTF-8";
	public static final String CONTENT_TYPE = "text/html; charset="+HTMLOutput.CHARSET;
	public static final String META_CHARSET = "<META http-equiv=\"Content-Type\" content=\"" + HTMLOutput.CONTENT_TYPE + "\">";
	public static final String STYLE="<STYLE TYPE=\"text/css\">\n"+
						"BODY {font-family: Verdana, Arial, Helvetica; font-size: 10pt;}\n"+
						"P {font-family: Verdana, Arial, Helvetica; font-size: 10pt;}\n"+
						"TD {font-family: Verdana, Arial, Helvetica; font-size: 10pt;}\n"+
						"LI {font-family: Verdana, Arial, Helvetica; font-size: 10pt;}\n"+
						"H1 {font-family: Verdana, Arial, Helvetica; font-size: 20pt;}\n"+
						"H2 {font-family: Verdana, Arial, Helvetica; font-size: 16pt;}\n"+
						"H3 {font-family: Verdana, Arial, Helvetica; font-size: 14pt;}\n"+
						"H4 {font-family: Verdana, Arial, Helvetica; font-size: 12pt;}\n"+
						"</STYLE>";

	/**
	 * Request URI of the servlet, used as the base of every link that browse writes.
	 */
	String _browserCall;
	public HTMLOutput(PrintStream out,String browserCall) {
		super(out);
		_browserCall=browserCall;
	}
	@Override
	public void out(Object txt) {
		// Text goes out as UTF-8 bytes and null writes nothing; the stream is flushed on every
		// call, so each piece reaches the underlying stream at once.
		byte[] bytes = null; 
		try {
			bytes=txt!=null ? txt.toString().getBytes(CHARSET) : null;
		} catch (UnsupportedEncodingException ue) { bytes=null;}
		if (bytes!=null) {
			_out.write(bytes,0,bytes.length);
		} else if (txt!=null) {
			_out.print(txt);
		}
		_out.flush();
	}
	public void browse(URL url,String s) throws Exception {
		// The URL's own text doubles as the link text.
		browse(url,url.toString(),s);
	}
	/**
	 * Path and url are URL-encoded as UTF-8, and the url is turned back into its original form.
	 * "&amp;" separates the parameters because the link ends up in an HTML attribute.
	 */
	public void browse(URL url,String txt,String s) throws Exception {
		// Example: browser call /b with path ROOT/a gives
		// /b?action=LIST&amp;language=...&amp;path=ROOT%2Fa&amp;url=... with the url
		// percent-encoded the same way.
		String language = "&amp;language=" + telnebex.api.I18n.getSessionPreferedLanguage();
		a(_browserCall+"?action=LIST"+language+"&amp;path="+java.net.URLEncoder.encode(s,"UTF-8")+"&amp;url="+java.net.URLEncoder.encode(ServletUtils.getOriginalUrl(url).toString(),"UTF-8"),txt);
	}
	
	/**
	 * The result opens BODY, so pages built with it must end with getHtmlFooter; the title is
	 * inserted as given.
	 */
	public static String getHtmlHeader(String title){
		StringBuffer header=new StringBuffer();
		
		header.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\" \"http://www.w3.org/TR/REC-html40/loose.dtd\">");
		header.append("\n");
		header.append("<HTML>");
		header.append("\n");
		header.append("<HEAD>");
		header.append("<TITLE>"+title+"</TITLE>");
		header.append("\n");
		header.append(META_CHARSET);
		header.append("\n");
		header.append(STYLE);
		header.append("\n");
		header.append("</HEAD>");
		header.append("\n");
		header.append("<BODY LINK=\"#0000FF\" ALINK=\"#0000FF\" VLINK=\"#0000FF\">");
		header.append("\n");

		
		
		return header.toString();
	}

	public static String getHtmlFooter(){
		StringBuffer header=new StringBuffer();
		
		header.append("\n");
		header.append("</BODY>");
		header.append("\n");
        header.append("</HTML>");
        
        return header.toString();		
	}

}
