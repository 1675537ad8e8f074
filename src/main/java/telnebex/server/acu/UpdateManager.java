/*
 * Lazily created single instance that runs SecurityAndExtensionBeanBuilder.createExtension(false)
 * and keeps a translated status text, which the caller reads with getMessage after update returns.
 */
package telnebex.server.acu;

import telnebex.server.SecurityAndExtensionBeanBuilder;
import telnebex.server.translation.ServerTranslation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class UpdateManager {
	
	private static Log logger = LogFactory.getLog(UpdateManager.class);

	private static UpdateManager manager;

	String message;
	
	public static UpdateManager getManager() {
		if (manager == null) {
			manager = new UpdateManager();
		}
		return manager;
	}
	
	private UpdateManager() {
		
	}
	
	private void setMessage(String msg) {
		this.message=msg;
	}

	public String getMessage() {
		return message;
	}

	public int update() {
		StringBuffer msg = new StringBuffer();
		int result=2; 
		try {
			result=SecurityAndExtensionBeanBuilder.createExtension(false);
			if (result==3) {
				msg.append(ServerTranslation.translate("server.not.updated"));
			}

			// Results 0 and 1 both report the server as updated; 3 gets the not-updated text
			// followed by the builder's error, and any other value gets the builder's error alone.
			if (result==1) {
				msg.append(ServerTranslation.translate("server.updated"));
			} else if (result==0) {
				msg.append(ServerTranslation.translate("server.updated"));
			} else {
				msg.append(SecurityAndExtensionBeanBuilder.getError());
			}
		} catch(Exception e) {
			msg.append(SecurityAndExtensionBeanBuilder.getError());
			msg.append(e.getMessage());
			logger.error(e,e);
			// -1 marks an exception, with its message appended after the builder's error.
			result=-1;
		}
		setMessage(msg.toString());
		return result;
	}
}
