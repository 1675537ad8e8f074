package telnebex.api;

import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * Shows pages in the user's browser through the servlet response.
 */
public class UserBrowserHTMLViewer implements HTMLViewer {

    HttpServletResponse _res;

    public UserBrowserHTMLViewer(HttpServletResponse res) {
        _res = res;
    }

    public void setPage(MIMEObject content) throws Exception {
        OutputStream out = _res.getOutputStream();
        content.output(out, "UTF-8");
    }
}
