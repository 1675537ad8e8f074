package telnebex.ejbean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;

/**
 * Base of the local homes: finds the rows of one &lt;Name&gt;EJB table and hands them out as beans.
 */
public abstract class EntityHome {

    /** "SELECT OBJECT(o) FROM Name o" at the start of an EJB QL query. */
    private static final Pattern SELECT_OBJECT =
        Pattern.compile("^\\s*SELECT\\s+OBJECT\\s*\\(\\s*(\\w+)\\s*\\)\\s+FROM\\s+(\\w+)\\s+(\\w+)", Pattern.CASE_INSENSITIVE);

    protected abstract String getTable();

    protected abstract EntityBean newBean(String id);

    /** The bean with that id, or null when there is no such row. */
    public EntityBean findBean(String id) {
        List ids = EntityBean.queryColumn("SELECT id FROM " + getTable() + " WHERE id=?", new Object[] {id});
        return ids.isEmpty() ? null : newBean(id);
    }

    protected EntityBean findExisting(String id) throws FinderException {
        EntityBean bean = findBean(id);
        if (bean == null) {
            throw new ObjectNotFoundException(getTable() + " " + id);
        }
        return bean;
    }

    /** The bean whose id or whose keyColumn is key; the one with that id comes first. */
    protected EntityBean findByIdOr(String keyColumn, String key) throws FinderException {
        List ids = EntityBean.queryColumn("SELECT id FROM " + getTable() + " WHERE id=? OR " + keyColumn
            + "=? ORDER BY id<>?", new Object[] {key, key, key});
        if (ids.isEmpty()) {
            throw new ObjectNotFoundException(getTable() + " " + key);
        }
        return newBean((String) ids.get(0));
    }

    protected Collection findWhere(String condition, Object[] params) {
        return beans(EntityBean.queryColumn("SELECT id FROM " + getTable() + " " + condition, params));
    }

    public Collection beans(List ids) {
        Collection result = new ArrayList();
        for (int i = 0; i < ids.size(); i++) {
            result.add(newBean((String) ids.get(i)));
        }
        return result;
    }

    public Collection findAll() throws FinderException {
        return findWhere("ORDER BY id", new Object[0]);
    }

    /**
     * Runs an EJB QL query of the form "SELECT OBJECT(o) FROM Name o WHERE ..." as SQL on the table
     * NameEJB; the fields named in it are its columns.
     */
    public Collection EJBQuery(String ejbql) throws FinderException {
        Matcher m = SELECT_OBJECT.matcher(ejbql);
        if (!m.find()) {
            throw new FinderException("not a SELECT OBJECT query: " + ejbql);
        }
        String sql = "SELECT " + m.group(1) + ".id FROM " + m.group(2) + "EJB " + m.group(3) + ejbql.substring(m.end());
        return beans(EntityBean.queryColumn(sql, new Object[0]));
    }
}
