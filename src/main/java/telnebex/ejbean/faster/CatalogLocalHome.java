/*
 * Declares how catalogs are created from an id and found, either one by primary key or all at
 * once.
 */
package telnebex.ejbean.faster;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface CatalogLocalHome {

    public CatalogLocal create(String id) throws CreateException;

    public Collection findAll() throws FinderException;

    public CatalogLocal findByPrimaryKey(String id) throws FinderException;
}
