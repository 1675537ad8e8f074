/*
 * Home view of the users; UserHome answers findAll with every row in id order.
 */
package telnebex.ejbean.acu;

import java.util.Collection;

import javax.ejb.FinderException;

public interface UserLocalHome {

    public Collection findAll() throws FinderException;
}
