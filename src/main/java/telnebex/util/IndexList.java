package telnebex.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class contains methods for generating an index hierarchy view of a hierarchical DDI section
 */
public class IndexList {

    private static Log logger = LogFactory.getLog(IndexList.class);	

	XmlTree dditree;
	
	/**
	 * Build errors are logged rather than thrown, so callers always get an instance. dditree is
	 * null only if the XmlTree constructor itself fails.
	 */
	public IndexList(String content, DDITable ddiTable) {
		try {
			dditree = new XmlTree();
			dditree.buildTree(content, null, null, ddiTable, this);
		} catch (Exception e) {
			logger.error(e, e);	
		}
	}

    /**
     * Returns the root node of the tree structure
     *
     * @return root node of the document tree
     */
    public XmlNode getRoot() {
        return dditree.getDocRoot();
    }
	
}
