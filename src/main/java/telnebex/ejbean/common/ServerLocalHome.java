/*
 * Declares the server home's one finder, findAll, which ServerHome inherits from EntityHome.
 */
package telnebex.ejbean.common;

import java.util.Collection;

import javax.ejb.FinderException;

public interface ServerLocalHome {

    public Collection findAll() throws FinderException;
}
