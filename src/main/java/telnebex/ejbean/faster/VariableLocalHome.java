/*
 * Declares one finder, EJBQuery, which takes a query string and returns a Collection.
 */
package telnebex.ejbean.faster;

import java.util.Collection;

import javax.ejb.FinderException;

public interface VariableLocalHome {

    public Collection EJBQuery(String ejbql) throws FinderException;
}
