package telnebex.ejbean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJBException;

import telnebex.server.database.DatabaseUtils;

/**
 * Base of the entity beans: one row, keyed by id, of a table named &lt;Name&gt;EJB. The persistent
 * fields are read from and written to their columns at each call, through the DataSource named by
 * the property database.jdbcdatasource. Database failures arrive as EJBException.
 */
public abstract class EntityBean implements NEOOMLocal {

    protected String id;

    protected EntityBean(String id) {
        this.id = id;
    }

    /** The table holding this bean's rows. */
    protected abstract String getTable();

    public String getId() {
        return id;
    }

    protected Object get(String column) {
        List rows = query("SELECT " + column + " FROM " + getTable() + " WHERE id=?", new Object[] {id});
        return rows.isEmpty() ? null : ((Object[]) rows.get(0))[0];
    }

    protected String getString(String column) {
        Object value = get(column);
        return value == null ? null : value.toString();
    }

    protected Integer getInteger(String column) {
        Object value = get(column);
        return value == null ? null : new Integer(((Number) value).intValue());
    }

    protected boolean getBoolean(String column) {
        Integer value = getInteger(column);
        return value != null && value.intValue() != 0;
    }

    protected void set(String column, Object value) {
        update("UPDATE " + getTable() + " SET " + column + "=? WHERE id=?", new Object[] {value, id});
    }

    /** A statement of sql on con with the parameters set in order. */
    private static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    /** Runs a query and returns its rows, each as an Object[] of its columns. */
    public static List query(String sql, Object[] params) {
        Connection con = null;
        PreparedStatement ps = null;
        try {
            con = DatabaseUtils.getSrcConnection();
            ps = prepare(con, sql, params);
            ResultSet rs = ps.executeQuery();
            int columns = rs.getMetaData().getColumnCount();
            List rows = new ArrayList();
            while (rs.next()) {
                Object[] row = new Object[columns];
                for (int i = 0; i < columns; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return rows;
        } catch (Exception e) {
            throw new EJBException(sql, e);
        } finally {
            close(ps);
            close(con);
        }
    }

    /** The first column of each row of a query. */
    public static List queryColumn(String sql, Object[] params) {
        List rows = query(sql, params);
        List values = new ArrayList();
        for (int i = 0; i < rows.size(); i++) {
            values.add(((Object[]) rows.get(i))[0]);
        }
        return values;
    }

    public static int update(String sql, Object[] params) {
        Connection con = null;
        PreparedStatement ps = null;
        try {
            con = DatabaseUtils.getSrcConnection();
            ps = prepare(con, sql, params);
            return ps.executeUpdate();
        } catch (Exception e) {
            throw new EJBException(sql, e);
        } finally {
            close(ps);
            close(con);
        }
    }

    /** Closes a connection or statement; one that will not close is left as it is. */
    private static void close(AutoCloseable resource) {
        try {
            if (resource != null) {
                resource.close();
            }
        } catch (Exception e) {
            // nothing more to do with a resource that will not close
        }
    }
}
