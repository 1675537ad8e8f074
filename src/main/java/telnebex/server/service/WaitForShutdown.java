/*
 * Command-line tool that blocks until a named service has stopped. For the application server it
 * polls serverIsUp; for the database it polls until the configured bind address and port can be
 * bound again. Each poll sleeps 100 ms, and after 20 seconds the wait throws a translated message.
 * The constructor does all the waiting, and main exits with 0 on success or 1 after logging any
 * exception.
 */
package telnebex.server.service;

import javax.net.ssl.SSLHandshakeException;

import telnebex.api.utils.Timer;
import telnebex.server.admin.TelnebexAdmin;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.configuration.TelnebexUtils;
import telnebex.server.translation.ServerTranslation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WaitForShutdown extends TelnebexAdmin
{

    static final String JBOSS = JBOSS_CONTAINER;
    private static Log logger  = LogFactory.getLog(WaitForShutdown.class);

    public static void main(String[] args)
    {
        String service = JBOSS;
        // Only exactly one argument overrides the default; none, or two or more, keep the
        // application server as the target.
        switch (args.length)
        {
        case 1:
            service = args[0].trim();
        }

        setStandAlone();
        // The constructor blocks until shutdown or timeout; the object is not used afterwards.
        try { WaitForShutdown w = new WaitForShutdown(service); }
        catch (Exception e) { logger.error(e,e); System.exit(1); }

        System.exit(0);
    }

    private void waitForServerToShutDown()
        throws SSLHandshakeException, Exception
    {
        // duration counts only the 100 ms sleeps, so 20000 allows about 200 polls, and time spent
        // inside serverIsUp adds to the real wait.
        int  duration = 0;
        int  delay    = 100;
        int  timeout  = 20000;

        logger.debug("Waiting for server to shut down...");
        while ( serverIsUp() )
        {
            Thread.yield();
            Timer.sleep( 100 );
            duration += 100;
            if (duration >= timeout)
            {
                String msg = ServerTranslation.translate( 111);
                 throw new Exception ( msg );
            }
        }
        logger.debug("Server shut down!");
    }

    private void waitForDatabaseToShutDown()
        throws Exception
    {
         int  duration = 0;
         int  delay    = 100;
         int  timeout  = 20000;

        logger.debug("Waiting for Database to shut down...");
        // The port becomes bindable once the database has stopped listening on it.
        while ( ! TelnebexUtils.canAddressBeBound( TelnebexConfig.getBindIP(), TelnebexConfig.getDatabasePort() ) )
        {
            Thread.yield();
            Timer.sleep( 100 );
            duration += 100;
            if (duration >= timeout)
            {
                Object[] params = new Object[]{ TelnebexConfig.getBindIP() +":"+ TelnebexConfig.getDatabasePort()};
                String msg = ServerTranslation.translate( 120, params);
                 throw new Exception ( msg );
            }
        }
        logger.debug("MySql shut down!");
    }

    public WaitForShutdown(String service)
        throws SSLHandshakeException, Exception
    {
        // Names are compared case-insensitively. Any other name returns at once without waiting,
        // so main exits with 0.
        if (service.equalsIgnoreCase(JBOSS)) waitForServerToShutDown();
        else if (service.equalsIgnoreCase(DATABASE)) waitForDatabaseToShutDown();
    }

}
