/*
 * Writes HTML fragments straight to a PrintStream and flushes after each write, so output appears
 * as it is produced. The block helpers go through ln, which puts a newline before the fragment;
 * inline helpers such as b, i and a use out with no newline.
 */
package telnebex.util;

import java.io.PrintStream;
import java.net.URL;

public class HTMLOutput {
  
	protected PrintStream _out;
	public HTMLOutput(PrintStream out){
		this._out=out;
	}
	public void out(Object txt){
		_out.print(txt);
		_out.flush();
	}
	public void ln(Object txt){		
		out("\n"+txt);
	}
	/**
	 * Any n is accepted. For example, h(2,"Intro") writes a newline, then "<h2>Intro</h2>".
	 */
	public void h(int n,String txt){
		ln("<h"+n+">"+txt+"</h"+n+">");
	}
	public void h1(String txt){
		h(1,txt);
	}
	public void h2(String txt){
		h(2,txt);
	}
	public void h3(String txt){
		h(3,txt);
	}
	public void h4(String txt){
		h(4,txt);
	}
	public void h5(String txt){
		h(5,txt);
	}
	public void h6(String txt){
		h(6,txt);
	}
	public void hr(){
		ln("<hr>");
	}
	public void li(){
		ln("<li>");
	}
	public void br(){
		br("");
	}
	public void br(String txt){
		ln("<br>"+txt);
	}
	/**
	 * This writes two line breaks, not a paragraph element, unlike p(String).
	 */
	public void p(){
		ln("<br><br>");
	}	
	public void p(String txt){
		ln("<p>"+txt+"</p>");
	}
	public void b(String txt){
		out("<b>"+txt+"</b>");
	}
	public void i(String txt){
		out("<i>"+txt+"</i>");
	}
	public void a(String url,String txt){
		out("<a href=\""+url+"\">"+txt+"</a>");
	}
	/**
	 * The link opens in the top-level frame, and the result is returned rather than written.
	 */
	public static String href(URL url, String text) {
		return "<a target=\"_top\" href=\"" + url + "\">" + text + "</a>";
	}

	public static String mailto(String email) {
		return "<a href=\"mailto:" + email + "\">" + email+"</a>";
	}
	/**
	 * Every '%' is replaced by '_', here and in aref, so an anchor id and a link to it still
	 * match.
	 */
	public void aname(String id,String txt){
		out("<a id=\""+id.replace('%','_')+"\">"+txt+"</a>");
	}
	public void aref(String ref,String txt){
		a("#"+ref.replace('%','_'),txt);
	}
	public void a(URL url,String txt){
		a(url.toString(),txt);
	}
	/**
	 * The link target is the URL followed by the query text, while the visible text is the bare
	 * URL.
	 */
	public void a(String query, URL url){
		a(url+query,url.toString());
	}
	public void a(URL url){
		a(url,url.toString());
	}
	public void img(URL url,String alt){
		out("<img src=\""+url+"\" alt=\""+alt+"\" />");
	}
	public void brb(String txt){
		br();b(txt);
	}
	public void pb(String txt){
		p();b(txt);
	}
	public void close(){
		_out.close();
	}
}
