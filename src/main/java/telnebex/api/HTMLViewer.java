package telnebex.api;

import java.net.URL;

/**
 * Shows a page to the user, e.g. the challenge (login) page of a call.
 */
public interface HTMLViewer {

    public void setPage(URL url) throws Exception;

    public void setPage(MIMEObject content) throws Exception;
}
