/*
 * Stores and reads Row objects in MySQL tables, using a connection from a DataSource that is
 * looked up through JNDI. A row is loaded by ID with a SELECT. Rows are written with INSERT and
 * UPDATE statements that are prepared once per table, using the table's field names mapped to
 * column names by PMFieldMapper. A static map of column sizes is read once from database metadata
 * when a connection is set, and add and save use it to compare each value's text length with its
 * column size before binding the value. An oversized value does not stop the write; it is added to
 * an error report, labelled with the current row ID, which callers read through getError and
 * getErrorReport.
 */
package telnebex.server.ddi.adaptors;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import telnebex.server.configuration.TelnebexProperties;
import telnebex.server.ddi.DBAdaptor;
import telnebex.server.ddi.DDIException;
import telnebex.server.ddi.PMFieldMapper;
import telnebex.server.ddi.Row;
import telnebex.server.ddi.Table;
import telnebex.server.translation.ServerTranslation;
import telnebex.util.DBConversion;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MysqlDBAdaptor implements DBAdaptor {

    /**
     * The connection of this adaptor, opened when it is made and closed by closeConnection.
     */
    Connection con;
    /**
     * Cached prepared statements, keyed by "INSERT" or "SAVE" followed by the table name; each
     * belongs to the connection that prepared it.
     */
    Hashtable statements = new Hashtable();
    String studyID;
    /**
     * Shared by all instances: maps each table name to a Hashtable of column name to Integer
     * column size. It stays null until a metadata read succeeds.
     */
    static Hashtable sizes = null;
    /**
     * The report and the flag are only ever added to in this class, so they cover every write
     * since the adaptor was made.
     */
    private StringBuffer errorReport = new StringBuffer("");
    private boolean error = false;

    private static Log logger = LogFactory.getLog(MysqlDBAdaptor.class);
      /**
       * Every construction opens a fresh connection.
       */
      public MysqlDBAdaptor() {

        setConnection();
    }

    /**
     * Reopens the connection lazily after closeConnection has set con to null.
     */
    public Connection getConnection() {
        if (con == null) {
            setConnection();
        }


        return con;
    }

    /**
     * Any failure is logged and swallowed, so con may stay null and the next getConnection tries
     * again. If only setFieldSizes fails, con is already set and writes go ahead without size
     * checks.
     */
    public void setConnection() {

        try {
            //find the correct connection
            logger.debug("Using data source " + TelnebexProperties.getJdbcDataSource());
            InitialContext myContext = new InitialContext();
             DataSource ds = (DataSource)myContext.lookup(TelnebexProperties.getJdbcDataSource());
            con = ds.getConnection();

            setFieldSizes();

        }
        catch (Exception ex) {
            logger.debug("[DBConnection][setConnection] Fatal error making database connection: " + ex.toString());
            logger.error(ex);

        }
    }

    /**
     * If a statement fails to close, the exception leaves the cache and the connection as they
     * are.
     */
    public void closeConnection() throws Exception {
        Enumeration enume = statements.elements();
        while (enume.hasMoreElements()) {
            PreparedStatement ps = (PreparedStatement) enume.nextElement();
            ps.close();

        }
        // the closed statements must not be reused with a new connection
        statements.clear();
        con.close();
        con = null;
    }

    /**
     * No query is run and the table is not consulted; the Row holds only its ID.
     */
    public Row getRow(Table t, String ID) {
        return (new Row(ID));
    }

    public void setStudyID(String ID) {
        this.studyID = ID;
    }

    public String getStudyID() {
        return studyID;
    }

    /**
     * add already throws a DDIException with message 73, so the catch wraps it again under the
     * same message with the inner text as a parameter.
     */
    public void insert(Table table, Row row) throws DDIException {
        try {
            add(table, row);
        }
        catch (Exception e) {
            logger.debug("[DBConnection][insert] Error: " + e.toString());
            logger.error(e,e);
            Object[] params = {row.getID(), table.getTableName(), e.toString()};
            throw new DDIException(ServerTranslation.translate(73, params));

        }
    }

    private void setFieldSizes() throws Exception {

        // Only the first successful connection across all instances reads the metadata.
        if (sizes != null)
            return;

        //if Sizes is null then get it from the database
        try {
            sizes = new Hashtable();
            DatabaseMetaData md = con.getMetaData();
            // The first pass keeps only entries of type TABLE and stores an empty placeholder for
            // each, using the configured database as catalog.
            ResultSet rs = md.getTables(TelnebexProperties.getProperty(TelnebexProperties.DATABASE_JDBCDATABASE), null, "%", null);
            while (rs.next()) {
                String table = rs.getString("TABLE_NAME");

                String type = rs.getString("TABLE_TYPE");
                if (type != null && type.equals("TABLE"))
                    sizes.put(table, "");
            }

            // for each table put the respective fields

            Enumeration keys = sizes.keys();

            while (keys.hasMoreElements()) {
                String table = (String) keys.nextElement();
                Hashtable fields = new Hashtable();
                // Replaces each placeholder with a map from column 4 (COLUMN_NAME) to column 7
                // (COLUMN_SIZE) of the JDBC column metadata.
                rs = md.getColumns(TelnebexProperties.getProperty(TelnebexProperties.DATABASE_JDBCDATABASE), null, table, null);
                while (rs.next()) {
                    String name = rs.getString(4);
                    int size = rs.getInt(7);
                    fields.put(name, new Integer(size));
                }

                sizes.put(table, fields);
            }

        }
        catch (Exception e) {
            // Resetting to null lets the next setConnection try the metadata read again.
            sizes = null;
            Object[] params = {e.toString()};
            throw new Exception(ServerTranslation.translate(75, params));
        }

    }

    /**
     * Unknown tables are skipped silently. An unknown column throws (message 77) and aborts the
     * write. A value that is too long only records message 79. For example, a 12-character value
     * in a column of size 10 reports the field, 12 and 10.
     */
    private void checkLength(String table, String field, int size) throws Exception {

        // look up the column sizes of the table
        Hashtable fields = null;
        if (sizes != null)
            fields = (Hashtable)sizes.get(table);
        // check if null
        if (fields == null)
            return;


        // The sizes are keyed by database column name, so the field name is mapped first.
        field = PMFieldMapper.getColumnName(table, field);

        Integer compare = (Integer) fields.get(field);
        if (compare == null) {
            Object[] params = {table, field};
            throw new Exception(ServerTranslation.translate(77, params));
        }

        if (compare.intValue() < size) {
            Object[] params = {field, size + "", compare.intValue() + ""};
            setError(ServerTranslation.translate(79, params));
        }

    }

    public String getErrorReport() {
        return errorReport.toString();
    }


    public boolean getError() {
        return error;
    }

    public void setError(String s) {
        error = true;
        // currentRowID is set by add and save and never cleared, so later errors carry the ID of
        // the last row written.
        if (!currentRowID.equals("")) {
            Object[] params = {currentRowID};
            errorReport.append("\n ( " + ServerTranslation.translate(88, params) + " ) " + s);
        }
        else {
            errorReport.append("\n" + s);
        }

    }

    String currentRowID = "";

    /**
     * Gives the text form used for length checks. Types not listed, and null, give "", which has
     * length 0. An infinite Float or Double records message 91 and also gives "".
     */
    public String getObjectValue(Object value) {

        if (value instanceof String) {
            String str;
            try {
                str = DBConversion.UnicodeStringToDBText((String) value);
            }
            catch (UnsupportedEncodingException e) {
                str = (String) value;

            }

            // Doubling quotes turns O'Neil into O''Neil; add and save undo this before measuring,
            // so the length is 6 again.
            str = str.replaceAll("'", "''");

            return str.trim();
        }
        if (value instanceof java.sql.Date) {

            return value.toString();
        }
        // Timestamp extends java.util.Date, so a Timestamp reaches this branch and is rendered as
        // a date without its time.
        if (value instanceof java.util.Date) {
            Date valued = new Date(((java.util.Date) value).getTime());
            return valued.toString();
        }
        if (value instanceof java.sql.Timestamp) {
            return value.toString();
        }
        if (value instanceof Integer) {
            return "" + ((Integer) value).intValue();
        }
        if (value instanceof Float) {

            if (value.toString().equals("Infinity")) {
                setError(ServerTranslation.translate(91));
                return "";
            }

            return "" + ((Float) value).floatValue();
        }
        if (value instanceof Double) {

            if (value.toString().equals("Infinity")) {
                setError(ServerTranslation.translate(91));
                return "";
            }

            return "" + ((Double) value).doubleValue();
        }
        if (value instanceof BigDecimal) {

            if (value.toString().equals("Infinity")) {
                setError(ServerTranslation.translate(91));
                return "";
            }

            return value.toString();
        }
        if (value instanceof Boolean) {
            boolean b = ((Boolean) value).booleanValue();
            if (b)
                return "1";
            else
                return "0";
        }
        if (value instanceof Row) {
            Row row = (Row) value;
            String ID = (String) row.getProperty("ID");
            return ID;
        }
        return "";
    }

    /**
     * Column labels are mapped back to field names and lowercased. Null columns are skipped,
     * leaving their properties unset. An exception is only logged, and the partly filled row is
     * returned rather than null.
     */
    private Row load(Table table, Row row, ResultSet rs) {
        try {
            int columnCount = 0;
            ResultSetMetaData rsmd = rs.getMetaData();
            columnCount = rsmd.getColumnCount();
            Object value = null;
            String field = null;
            // Only the first result row is read. With no match, null is returned.
            if (!rs.next())
                return null;
            for (int i = 1; i <= columnCount; i++) {
                field = rsmd.getColumnLabel(i);
                field = PMFieldMapper.getFieldName(table.getTableName(), field);
                value = rs.getObject(i);

                if (value != null) {


                    row.setProperty(field.toLowerCase(), value);

                    }
                }
        }
        catch (Exception e) {
            Object[] params = {row.getID(), "-", e.toString()};
            logger.debug(ServerTranslation.translate(76, params));
        }

        return row;
    }

    /**
     * Prepares a new statement on each call instead of using the cache, and closes it in finally.
     * A missing row is raised as an SQLException so that it is wrapped as message 76 like other
     * failures.
     */
    public synchronized Row load(Table table, String ID) throws Exception {
        PreparedStatement stmt = null;
        Row row = new Row(ID);

        // call load(table,row,rs)
        try {
            String query = "Select * from " + table.getTableName() + " where ID = ?";
            stmt = getConnection().prepareStatement(query);
            stmt.setString(1, ID);
            ResultSet rs = stmt.executeQuery();
            if (load(table, row, rs) == null)
                throw new SQLException("No row with ID " + ID);
            return row;
        }
        catch (Exception e) {
            Object[] params = {row.getID(), table.getTableName(), e.toString()};
            throw new DDIException(ServerTranslation.translate(76, params));

        }
        finally {
            if (stmt != null)
                stmt.close();
        }

    }

    /**
     * Parameters are bound in the order getFieldNames yields. This must match the column order
     * built by getInsertSQL, so the iterator order has to be stable between calls. JDBC parameters
     * start at 1.
     */
    public void add(Table table, Row row) throws DDIException {
        try {
            // Set before anything can fail, so that length errors are labelled with this row.
            currentRowID = row.getID();
            PreparedStatement ps = getInsertSQL(table);
            Iterator i = table.getFieldNames();
            String property;
            int pos = 1;
            while (i.hasNext()) {
                property = (String) i.next();
                // Quotes doubled by getObjectValue are undone, so the length checked is that of
                // the text that set binds.
                checkLength(table.getTableName(), property, getObjectValue(row.getProperty(property)).replaceAll("''", "'").length());
                set(ps, pos, row.getProperty(property));
                pos = pos + 1;


            }
            ps.executeUpdate();
        }
        catch (Exception e) {
            Object[] params = {row.getID(), table.getTableName(), e.toString()};
            throw new DDIException(ServerTranslation.translate(73, params));
        }


    }

    /**
     * Uses the same binding loop as add. The row ID is then bound to the last parameter for the
     * WHERE clause; with three fields it goes to position 4.
     */
    public void save(Table table, Row row) throws DDIException {
        try {
            currentRowID = row.getID();
            PreparedStatement ps = getSaveSQL(table);
            Iterator i = table.getFieldNames();
            String property;
            int pos = 1;

            while (i.hasNext()) {
                property = (String) i.next();

                checkLength(table.getTableName(), property, getObjectValue(row.getProperty(property)).replaceAll("''", "'").length());
                set(ps, pos, row.getProperty(property));
                pos = pos + 1;
            }
            ps.setString(pos, row.getID());
            ps.executeUpdate();

        }
        catch (Exception ex) {
            Object[] params = {row.getID(), table.getTableName(), ex.toString()};
            throw new DDIException(ServerTranslation.translate(84, params));
        }
    }

    /**
     * Strings are converted and trimmed but their quotes are not doubled, because binding needs no
     * escaping. Values of types not listed throw message 86 with the value and its class.
     */
    private void set(PreparedStatement ps, int pos, Object value)
            throws java.sql.SQLException, DDIException {
        // Types.NULL is passed as the SQL type of a null value.
        if (value == null)
            ps.setNull(pos, Types.NULL);
        else if (value instanceof String) {

            String str;
            try {
                str = DBConversion.UnicodeStringToDBText((String) value);
            }
            catch (UnsupportedEncodingException e) {
                str = (String) value;

            }

            ps.setString(pos, str.trim());
        }
        else if (value instanceof java.sql.Date)
            ps.setDate(pos, (Date) value);
        else if (value instanceof java.util.Date && !(value instanceof Timestamp))
            ps.setDate(pos, new Date(((java.util.Date) value).getTime()));
        else if (value instanceof java.sql.Timestamp)
            ps.setTimestamp(pos, (Timestamp) value);
        else if (value instanceof Integer)
            ps.setInt(pos, ((Integer) value).intValue());
        else if (value instanceof Float)
            ps.setFloat(pos, ((Float) value).floatValue());
        else if (value instanceof Double)
            ps.setDouble(pos, ((Double) value).doubleValue());
        else if (value instanceof BigDecimal)
            ps.setBigDecimal(pos, ((BigDecimal) value));
        else if (value instanceof Boolean)
            ps.setBoolean(pos, ((Boolean) value).booleanValue());

            // Rows are stored by their IDs
        else if (value instanceof Row) {
            Row row = (Row) value;
            String ID = (String) row.getProperty("ID");
            ps.setString(pos, ID);


        }

        else {
                    Object[] params = {value, value.getClass().toString()};
                    throw new DDIException(ServerTranslation.translate(86, params));
        }
    }

    /**
     * For fields a, b and c it builds "Insert T (colA,colB,colC) VALUES (?,?,?);": one "?" for the
     * first field and ",?" for each other field.
     */
    private PreparedStatement getInsertSQL(Table table) throws DDIException {
        String tableName = table.getTableName();
        PreparedStatement insertSQL = (PreparedStatement) statements.get("INSERT" + tableName);
        if (insertSQL == null) {
            String s = "Insert " + tableName + " (";
            //map the properties to the database fields
            Iterator i = table.getFieldNames();
            if (i.hasNext())
                s = s + PMFieldMapper.getColumnName(table.getTableName(), (String) i.next());
            while (i.hasNext()) {
                s = s + "," + PMFieldMapper.getColumnName(table.getTableName(), (String) i.next());
            }
            s = s + ") VALUES (?";
            // A second iterator is used only to count fields for the placeholders.
            i = table.getFieldNames();
            if (i.hasNext())
                i.next();
            while (i.hasNext()) {
                i.next();
                s = s + ",?";
            }
            s = s + ");";
            try {
                // Prepared on the current connection and cached until closeConnection clears the
                // map.
                insertSQL = getConnection().prepareStatement(s);
                statements.put("INSERT" + tableName, insertSQL);
            }
            catch (java.sql.SQLException ex) {
                throw new DDIException(ex.toString());
            }
        }
        return insertSQL;
    }

    /**
     * For fields a and b it builds "Update T set colA=?, colB=? where ID=?" and caches it under
     * "SAVE" followed by the table name.
     */
    private PreparedStatement getSaveSQL(Table table)
            throws DDIException {
        String tableName = table.getTableName();
        PreparedStatement saveSQL = (PreparedStatement) statements.get("SAVE" + tableName);
        if (saveSQL == null) {
            Iterator i = table.getFieldNames();

            String s = "Update " + tableName + " set ";
            // As in the insert, field names are mapped to column names with PMFieldMapper. The
            // table must have at least one field, since next() is called without a check.
            s = s + PMFieldMapper.getColumnName(tableName, (String) i.next()) + "=?";

            while (i.hasNext()) {
                s = s + ", " + PMFieldMapper.getColumnName(tableName, (String) i.next()) + "=?";
            }
            // The trailing ID placeholder is the one save binds after all fields.
            s = s + " where ID=?";
            try {
                saveSQL = getConnection().prepareStatement(s);
                statements.put("SAVE" + tableName, saveSQL);
            }
            catch (java.sql.SQLException ex) {
                throw new DDIException(ex.toString());
            }
        }
        return saveSQL;
    }
}
