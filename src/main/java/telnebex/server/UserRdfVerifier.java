/*
 * Compares the roles referenced in a user RDF file with the roles defined on the server and keeps
 * the ones the server lacks. The constructor does all the work at once, so a verifier reflects
 * server and file state at construction time. Server role ids and file role names are compared in
 * lower case, while missing roles are reported with their original spelling. When server roles
 * cannot be looked up, the server set is empty and every file role is reported missing; when the
 * file cannot be read or parsed, the constructor throws IllegalStateException.
 */
package telnebex.server;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.FinderException;
import javax.naming.NamingException;

import telnebex.api.utils.FileUtils;
import telnebex.api.utils.XMLUtils;
import telnebex.ejbean.acu.RoleLocal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UserRdfVerifier {

    private static Log logger = LogFactory.getLog(MigrationImport.class);

    private File userRdfFile;
    /**
     * Filled from a set, so it holds no duplicates and its order is unspecified; getMissingRoles
     * returns this list itself, not a copy.
     */
    List<String> missingRoles;

    public UserRdfVerifier(File userRdfFile) {
        this.userRdfFile = userRdfFile;
        this.missingRoles = new ArrayList<String>();
        findMissingRoles();
    }

    public boolean rolesAreMissing() {
        return !missingRoles.isEmpty();
    }

    public List<String> getMissingRoles() {
        return missingRoles;
    }

    private void findMissingRoles() {
        Set<String> rolesInServer = getRolesInServer();
        Set<String> rolesInUserRdf = getRolesInUserRdf();

        for (String role : rolesInUserRdf) {
            // Case-insensitive match: a file role "Admin" is found when the server has "admin",
            // while the reported name keeps "Admin".
            if (!rolesInServer.contains(role.toLowerCase())) {
                missingRoles.add(role);
            }
        }
    }

    private Set<String> getRolesInServer() {
        Set<String> roleIds = new HashSet<String>();
        try {
            Collection<RoleLocal> roles = MigrationUtils.getRoleLocalHome().findAll();
            for (RoleLocal role : roles) {
                roleIds.add(role.getId().toLowerCase());
            }
            return roleIds;
        } catch (NamingException e) {
            logger.error(e, e);
            // Lookup failures are logged and treated as an empty role set instead of being
            // propagated.
            return new HashSet<String>();
        } catch (FinderException e) {
            logger.error(e, e);
            return new HashSet<String>();
        }
    }

    private Set<String> getRolesInUserRdf() {
        Set<String> roles = new HashSet<String>();
        int i = 0;
        // A package without user.rdf (users not copied) has no roles to check.
        if (!userRdfFile.exists()) {
            return roles;
        }

        try {
            String userRdfString = FileUtils.textFileToString(userRdfFile.getPath(), "UTF-8");
            Document userRdfDocument = XMLUtils.parseDocument(userRdfString, false);
            NodeList nodes = userRdfDocument.getElementsByTagName("n5:roles");

            for (i = 0; i < nodes.getLength(); i++) {

                Node node = nodes.item(i);
                // Takes the first element child of each n5:roles element, skipping whitespace
                // text nodes.
                Node bag = firstElementChild(node);
                if (bag == null) {
                    continue;
                }
                NodeList roleNodes = bag.getChildNodes();
                for (int j = 0; j < roleNodes.getLength(); j++) {

                    Node roleNode = roleNodes.item(j);
                    String nodeName = roleNode.getNodeName();

                    // Only children named r:_1 count as roles; other child elements inside the bag
                    // are ignored.
                    if ("r:_1".equals(nodeName)) {
                        String roleName = roleNode.getAttributes().getNamedItem("r:resource").getTextContent();
                        // Strips the fixed prefix, e.g. "/obj/aRole/editor" gives "editor"; a
                        // missing r:resource attribute or a shorter value throws and ends up as
                        // the IllegalStateException below.
                        roleName = roleName.substring("/obj/aRole/".length());
                        roles.add(roleName);
                    }
                }
            }
            return roles;
        } catch (Exception e) {
            // i tells which n5:roles element was being read when the failure occurred.
            logger.error("Exception in getRolesInUserRdf, i = " + i, e);
            throw new IllegalStateException("Could not read roles from user RDF file " + userRdfFile, e);
        }
    }

    private static Node firstElementChild(Node node) {
        NodeList children = node.getChildNodes();
        for (int k = 0; k < children.getLength(); k++) {
            if (children.item(k).getNodeType() == Node.ELEMENT_NODE) {
                return children.item(k);
            }
        }
        return null;
    }

}
