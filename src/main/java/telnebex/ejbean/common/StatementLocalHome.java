/*
 * Declares how statements are created and found: by object, all at once, or by an EJB-QL string;
 * StatementHome inherits the code for the last two from EntityHome.
 */
package telnebex.ejbean.common;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface StatementLocalHome {

    public StatementLocal create(String subjectType, String subjectId, String objectType, String objectId,
            String predicateType, int predicateIndex) throws CreateException;

    public Collection findAll() throws FinderException;

    public Collection findByObject(String objectType, String objectId) throws FinderException;

    public Collection EJBQuery(String ejbql) throws FinderException;
}
