package telnebex.server.ddi;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This object is a Hashtable of Vectors keyed by a path name and whose value
 * is a vector of DB schema nodes.  One path can map onto many schema nodes.
 */

public class Mapping {

    Vector fields = new Vector();
    Hashtable nodes = new Hashtable();

    private static Log logger = LogFactory.getLog(Mapping.class);

    /**
     * Adds a mapping to the Hashtable.  The element stored under the node's path is a Vector
     * whose elements are the DB schema nodes that need to be updated with the same data.
     * @param dbNode The schema node to be added under its path.
     */
    public void addMap(DBSchemaNode dbNode)
    {
        // Schema nodes that share a path build up in one Vector, in the order they are added.
        Vector v = (Vector)nodes.get(dbNode.path);
        if (v == null) {
            v = new Vector();
        }
        v.add(dbNode);
        nodes.put(dbNode.path,v);
    }

    /**
     * Returns the schemaNodes attached to the element tagged. For every nested tag the path
     * starts with, repeated occurrences of that tag's last element are collapsed into one
     * before the lookup. If no mapping is found the method returns an empty vector.
     *
     * @param path
     * @param nestedTags a vector of the nested Elements paths
     * @return a vector of SchemaNodes with the database mappings for the path
     */
    public Vector getSchemaNodes(String path, Vector nestedTags) {
        String ntag;
        String tag;
        for (int x=0;x<nestedTags.size();x++) {
            ntag = (String)nestedTags.elementAt(x);
            if (path.startsWith(ntag)) {
                tag = DDIParser.getLastElement(ntag);
                // The loop is needed because replaceAll does not catch overlapping repeats. With
                // tag "/x", "/a/x/x/x" becomes "/a/x/x" on the first pass and "/a/x" on the
                // second. A repeat starting at index 0 is left as it is.
                while (path.indexOf(tag+tag) > 0) {
                    path = path.replaceAll(tag+tag,tag);
                }
            }
        }

        Vector v = (Vector)nodes.get(path);
        if (v == null) {
            // On a miss the caller gets a new empty Vector, and it is not stored in the table.
            v = new Vector();
        }
        return v;
    }
}
