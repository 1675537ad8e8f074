/*
 * Imports statements from an RDF file into the statement store. importRdf resets two lists, then
 * getStatementValues reads the file as UTF-8, parses each p2:Statement element into a
 * StatementValues, rewrites underscores in the object id according to the object type, and sorts
 * complete statements into fVariable objects and all others. saveStatementsToDb then creates a
 * record for each variable statement with predicate index 0, and for each other statement looks up
 * an existing record by object type and id and sets its predicate index. The catalog cache is
 * cleared only after every save has succeeded.
 */
package telnebex.server;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import telnebex.api.URLUnderscoreReplacer;
import telnebex.api.utils.FileUtils;
import telnebex.api.utils.XMLUtils;
import telnebex.ejbean.common.StatementLocal;
import telnebex.ejbean.faster.CatalogCache;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StatementRdfImporter {

    private static Log logger = LogFactory.getLog(MigrationStatusFromServer.class);

    private List<StatementValues> variableStatements;
    private List<StatementValues> otherStatements;

    public void importRdf(File file) throws Exception {
        // Fresh lists on every call keep statements from an earlier import from being saved again.
        this.variableStatements = new ArrayList<>();
        this.otherStatements = new ArrayList<>();
        getStatementValues(file);
        saveStatementsToDb();
    }

    private void getStatementValues(File file) throws Exception {
        String statementString = FileUtils.textFileToString(file.getPath(), "UTF-8");
        Document statementRdf = XMLUtils.parseDocument(statementString, false);

        NodeList statements = statementRdf.getElementsByTagName("p2:Statement");
        int i = 0;

        try {
            for (i = 0; i < statements.getLength(); i++) {
                Node node = statements.item(i);
                NodeList children = node.getChildNodes();
                StatementValues statementValues = new StatementValues();
                // The statement's id comes from the element's first attribute, cut after its last
                // slash.
                addId(node.getAttributes().item(0).getTextContent(), statementValues);

                // Child elements are matched by name, ignoring case; unrecognised children are
                // skipped, and a repeated child overwrites the earlier value.
                for (int j = 0; j < children.getLength(); j++) {
                    Node childNode = children.item(j);
                    String nodeName = childNode.getNodeName();
                    if (nodeName.equalsIgnoreCase("n:creationDate")) {
                        statementValues.creationDate = childNode.getTextContent();
                    } else if (nodeName.equalsIgnoreCase("n20:subject")) {
                        addSubject(childNode.getAttributes().item(0).getTextContent(), statementValues);
                    } else if (nodeName.equalsIgnoreCase("n20:object")) {
                        addObject(childNode.getAttributes().item(0).getTextContent(), statementValues);
                    } else if (nodeName.equalsIgnoreCase("n20:predicate")) {
                        statementValues.predicateType = childNode.getTextContent();
                    }
                }
                // Statements missing any of the seven fields are dropped without a log entry.
                if (statementValues.hasAllFields()) {
                    // Types listed in the first set keep their last underscore; types in the
                    // second set lose all of them; any other type's id stays as parsed.
                    if (URLUnderscoreReplacer.objTypesWithUnderscorePostfix.contains(statementValues.objectType)) {
                        statementValues.objectId = URLUnderscoreReplacer.replaceAllUnderscoresExceptLastOne(statementValues.objectId);

                    } else if (URLUnderscoreReplacer.objTypesWithoutUnderscorePostfix.contains(statementValues.objectType)) {
                        statementValues.objectId = URLUnderscoreReplacer.replaceAllUnderscores(statementValues.objectId);
                    }

                    if (statementValues.objectType.equals("fVariable")) {
                        variableStatements.add(statementValues);
                    } else {
                        otherStatements.add(statementValues);
                    }
                }
            }
        } catch (Exception e) {
            // Logs the index of the statement that failed, then rethrows so the import stops
            // before anything is saved.
            logger.debug("Exception in getStatementValues, i = " + i);
            throw e;
        }
    }

    private void addId(String uri, StatementValues statementValues) {
        // With no slash, lastIndexOf gives -1 and the whole string becomes the id.
        int index = uri.lastIndexOf("/");
        statementValues.id = uri.substring(index + 1);
    }

    private void addSubject(String subject, StatementValues statementValues) {
        // Splits the URI's last two segments: e.g. "/obj/aRole/admin" gives subjectId "admin" and
        // subjectType "aRole"; a URI without a slash makes substring(0, -1) throw.
        int index = subject.lastIndexOf("/");
        statementValues.subjectId = subject.substring(index + 1);

        String subject2 = subject.substring(0, index);
        index = subject2.lastIndexOf("/");
        statementValues.subjectType = subject2.substring(index + 1);
    }

    private void addObject(String object, StatementValues statementValues) {
        int index = object.lastIndexOf("/");
        statementValues.objectId = object.substring(index + 1);

        String object2 = object.substring(0, index);
        index = object2.lastIndexOf("/");
        statementValues.objectType = object2.substring(index + 1);
    }

    private void saveStatementsToDb() throws Exception {
        int i = 0;
        int j = 0;

        try {
            for (StatementValues sv : variableStatements) {
                // Variable statements are created with predicate index 0 instead of the index from
                // their predicate.
                MigrationUtils.getStatementHome().create(sv.subjectType, sv.subjectId, sv.objectType, sv.objectId, sv.predicateType, 0);
                i++;
            }

            for (StatementValues sv : otherStatements) {
                Collection statements = MigrationUtils.getStatementHome().findByObject(sv.objectType, sv.objectId);

                if (statements != null && !statements.isEmpty()) {
                    // Only the first record found for the object is updated; if none exists the
                    // statement is skipped but still counted in j.
                    StatementLocal statement = (StatementLocal) statements.iterator().next();
                    int predicateIndex = getPredicateIndex(sv.predicateType);
                    statement.setPredicateIndex(predicateIndex);
                }
                j++;
            }
        } catch (Exception e) {
            // i and j show how many variable and other statements were handled before the failure;
            // records already written are not undone.
            logger.error("Exception in saveStatementsToDb, i = " + i + ", j = " + j);
            logger.error(e, e);
            throw e;
        }
        CatalogCache.clear();
    }

    private int getPredicateIndex(String predicateType) {
        int index = predicateType.lastIndexOf("_");
        String predicateIndex = predicateType.substring(index + 1);
        // Takes the text after the last underscore, e.g. "x_3" gives 3; a non-numeric tail throws
        // NumberFormatException, which saveStatementsToDb logs and rethrows.
        return Integer.parseInt(predicateIndex);
    }

}
