/*
 * Sends an HTMLViewer page straight into the servlet response given to the constructor, as
 * text/html.
 */
package telnebex.server;

import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import telnebex.api.HTMLViewer;
import telnebex.api.MIMEObject;

public class AdminHtmlViewer implements HTMLViewer {

	private HttpServletResponse response;

	public AdminHtmlViewer(HttpServletResponse response) {
		this.response = response;
	}

	public void setPage(URL url) throws java.lang.Exception {
	}

	/**
	 * The content type is set whenever a response exists, but a write happens only for non-null
	 * content. The stream is flushed and closed after that one write, and an IOException ends the
	 * call silently.
	 */
	public void setPage(MIMEObject content) throws java.lang.Exception {
		String s = content != null ? content.getContent() : null;
		if (response != null) {
			response.setContentType("text/html");
			if (content != null) {
			    ServletOutputStream out = null;
				try {
					out = response.getOutputStream();
					out.println(s);
					out.flush();
					out.close();
				} catch (IOException e) {
					return;
				}
			}
		}
	}
}
