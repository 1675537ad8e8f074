/*
 * Gives static access to the component homes, which EJBHomeFactory looks up by JNDI name, and to a
 * plain-text MIMEObject wrapper. It also finds the language versions of a study or E-GMS resource
 * with SQL: rows flagged subStudy or subResource whose id starts with the parent id followed by an
 * underscore.
 */
package telnebex.ejbean.common;

import java.util.Collection;

import javax.naming.NamingException;

import telnebex.api.MIMEObject;
import telnebex.ejbean.EJBHomeFactory;
import telnebex.ejbean.EntityBean;
import telnebex.ejbean.faster.StudyHome;
import telnebex.ejbean.faster.StudyLocalHome;

/**
 * Static access to the server's homes and to the language versions of studies and resources
 * (sub-studies and sub-resources: id &lt;id&gt;_&lt;language&gt;).
 */
public class ServerMainBean {

    /** A plain-text result. */
    public static MIMEObject MIMEifyString(String text) {
        return new MIMEObject("text/plain", text);
    }

    public static StatementLocalHome getStatementHome() throws NamingException {
        return (StatementLocalHome) EJBHomeFactory.getInstance().getLocalHome("java:/comp/env/ejb/cStatement");
    }

    public static StudyLocalHome getStudyHome() throws NamingException {
        return (StudyLocalHome) EJBHomeFactory.getInstance().getLocalHome("java:/comp/env/ejb/fStudy");
    }

    public static EGMSResourceLocalHome getEGMSResourceHome() throws NamingException {
        return (EGMSResourceLocalHome) EJBHomeFactory.getInstance().getLocalHome("java:/comp/env/ejb/cEGMSResource");
    }

    public static Collection getSubStudies(String studyId) {
        // Underscore is a LIKE wildcard, so the id's underscores are escaped and the pattern ends
        // in an escaped underscore and %; for id S_1 the pattern S\_1\_% matches S_1_fr but not
        // SX1_fr.
        return new StudyHome().beans(EntityBean.queryColumn("SELECT id FROM StudyEJB WHERE subStudy=1 AND id LIKE ?"
            + " ORDER BY id", new Object[] {studyId.replace("_", "\\_") + "\\_%"}));
    }

    public static Collection getSubResources(String resourceId) {
        return new EGMSResourceHome().beans(EntityBean.queryColumn("SELECT id FROM EGMSResourceEJB WHERE"
            + " subResource=1 AND id LIKE ? ORDER BY id", new Object[] {resourceId.replace("_", "\\_") + "\\_%"}));
    }
}
