/*
 * Adapts the core Telnebex service to the JBoss service lifecycle: the container's startService
 * and stopService calls are forwarded to one core instance created in the constructor.
 */
package telnebex.server.service.jboss;

import org.jboss.system.ServiceMBeanSupport;

public class TelnebexService extends ServiceMBeanSupport implements TelnebexServiceMBean {

	telnebex.server.service.TelnebexService telnebexService;

	public TelnebexService() {
		super();

		telnebexService = new telnebex.server.service.TelnebexService();
	}

	public void startService() throws Exception {
		telnebexService.startService();
	}

	public void stopService() {
		// An exception from stopping is logged and does not reach the container.
		try {
			telnebexService.stopService();
		} catch (Exception e) {
			log.error("Error while stopping the Telnebex service", e);
		}
	}
}
