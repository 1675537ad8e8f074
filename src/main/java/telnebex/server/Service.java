package telnebex.server;

/**
 * A component that is started by calling activate().
 */
public interface Service {
    /**
     * Activate the service.
     */
    public void activate();

}
