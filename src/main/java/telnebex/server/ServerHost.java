/*
 * Contract for an object that reports its own URL and software name.
 */
package telnebex.server;

import java.net.URL;

public interface ServerHost {
    URL getURL() throws Exception;

    String getSoftwareName();
}
