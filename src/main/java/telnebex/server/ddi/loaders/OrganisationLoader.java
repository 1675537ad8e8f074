/*
 * Creates one Organisation row for each distrbtr element in the study citation. It links the row
 * to the study, numbers it by position, copies each node onto it and inserts it at end.
 */
package telnebex.server.ddi.loaders;

import telnebex.server.configuration.TelnebexUtils;
import telnebex.server.ddi.DBSchemaNode;
import telnebex.server.ddi.DDILoader;
import telnebex.server.ddi.DDINode;

public class OrganisationLoader extends DDILoader {
    
    /**
     * Incremented before use, so positions start at 1 while count keys start at 0. For example,
     * the second distributor gets key mkID("1") and position "2". Neither counter is reset within
     * an instance.
     */
    int positionCounter = 0;
    int count = 0;

    public OrganisationLoader() {
        // Load distributor (current tag value is distrbtr)
        beanname = "Organisation";
        setEndTag("<codeBook><stdyDscr><citation><distStmt><distrbtr>");
        setStartTag("<codeBook><stdyDscr><citation><distStmt><distrbtr>");
    }

    public void start() throws Exception {
        organisation = getRow(mkID(count++ + ""));
        organisation.setProperty("study", study);
        positionCounter++;
        organisation.setProperty("position", "" + positionCounter);
        organisation.setProperty("creationDate", TelnebexUtils.getCreationDate());        
    }

    public void add(DBSchemaNode dbnode, DDINode ddinode) throws Exception {
        setProperty(organisation, dbnode, ddinode);
    }

    public void end() throws Exception {
        insert(organisation);
    }
}
