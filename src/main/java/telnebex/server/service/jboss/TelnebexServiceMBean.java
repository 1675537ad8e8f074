package telnebex.server.service.jboss;

import javax.management.ObjectName;

import org.jboss.mx.util.ObjectNameFactory;
import org.jboss.system.ServiceMBean;

public interface TelnebexServiceMBean extends ServiceMBean {

	/**
	 * Fixed JMX object name for this service, in the telnebex domain.
	 */
	public static final ObjectName OBJECT_NAME =
			ObjectNameFactory.create("telnebex:service=TelnebexService");
}
