/*
 * Collects, into the given set, a Server and its catalogs, and a Catalog and its children, as the
 * set of objects to keep. The set records what has been visited: an object already in it is
 * skipped. This stops repeated or cyclic references from being walked again, and only Server and
 * Catalog objects are added.
 */
package telnebex.server.configuration;

import java.util.HashSet;
import java.util.List;

import telnebex.api.common.Server;
import telnebex.api.faster.Catalog;
import telnebex.rdf.Filter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServerToStudiesFilter extends Filter {

	private static Log logger = LogFactory.getLog(ServerToStudiesFilter.class);
	public void filter(Object obj, HashSet saveObjs) throws Exception {
		if (saveObjs.contains(obj)) return;
		logger.debug("saveObjs does contain obj"+obj);
		if (obj instanceof Server) {
			logger.debug(obj+" is server object, attempting to save");
			Server svr = (Server) obj;
			saveObjs.add(svr);
			logger.debug(" objects saved, atempting to filter");
			// The catalogs go to the inherited filterList with true, so each one is handled
			// through the rules of the Filter base class.
			filterList(svr.getCatalogs(), saveObjs, true);	
			logger.debug(" filterning done");
		}
		if (obj instanceof Catalog) {
			logger.debug(obj+" is catalog object, attempting to save");
			Catalog catalog = (Catalog) obj;
			saveObjs.add(catalog);
			logger.debug(" objects saved, trying to fetch children");
			List catChildren = catalog.getChildren();
			logger.debug(" got children from catalog, atempting to filter");
			filterList(catChildren, saveObjs, true);
			logger.debug(" filterning done");
		}
	}

}
