package telnebex.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The page of the admin web application (/admin): the admin console of AdminTool.
 */
public class AdminServlet extends HttpServlet {

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            new AdminTool().setUp(request, response, getServletConfig());
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }
}
