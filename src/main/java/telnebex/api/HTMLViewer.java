package telnebex.api;

/**
 * Shows a page to the user, e.g. the challenge (login) page of a call.
 */
public interface HTMLViewer {

    public void setPage(MIMEObject content) throws Exception;
}
