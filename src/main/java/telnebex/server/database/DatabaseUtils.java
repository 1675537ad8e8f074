/*
 * Reads table and column names through JDBC metadata, drops or empties every table, and opens,
 * closes and creates JDBC connections and statements. getTableNames builds a map from lower-case
 * table name to real name. getFieldNames reuses that map, replacing each value with a Vector of
 * lower-case column names, which is the shape showDescription logs. dropTables also starts from
 * getTableNames. Connections come either from the configured driver and URL or from a JNDI data
 * source, and statements opened here are released with closeStatement.
 */
package telnebex.server.database;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.util.DBConversion;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * class implementing database connection and manipulation of connection details
 *
 */
public class DatabaseUtils {

    private static Log logger = LogFactory.getLog("telnebex.server.database.DatabaseUtils");


    /**
     * get all the table names
     * 
     */
    public static Hashtable getTableNames(Connection con, String dbname) throws Exception {

        try {

            Hashtable tables = new Hashtable(); // lower case table name -> table name
            DatabaseMetaData md = con.getMetaData();
            // The catalog comes from the configured database property, and the "%" pattern matches
            // every table name in it.
            ResultSet rs = md.getTables(
                TelnebexProperties.getProperty(TelnebexProperties.DATABASE_JDBCDATABASE), null, "%", null);
            try {
            while(rs.next()) {
                String table = rs.getString("TABLE_NAME");
                String schema = rs.getString("TABLE_SCHEM");
                String type = rs.getString("TABLE_TYPE");
                // Only rows of type "TABLE" are kept, so views and other object types are left
                // out.
                if(type != null && type.equals("TABLE")) {
                    // Names that differ only in case share one lower-case key, and the last one
                    // read wins.
                    tables.put(table.toLowerCase(), table);
                }
            }
            } finally {
                rs.close();
            }
            return tables;

        }catch (Exception e) {
            logger.debug("error getting table names: "+e.toString());
            throw e;
        }

    }

    /**
     * get all field names, if sortFields is set to true, the fields are sorted. The returned hashtable
     * stores for each lower case table name a vector of lower case field names
     */
    public static Hashtable getFieldNames(Connection con, String dbname, boolean sortFields) throws Exception{

        try {
            
            Hashtable tables = getTableNames(con, dbname);

            // get all field names in each table
            Enumeration e = tables.keys();
            DatabaseMetaData md = con.getMetaData();
            while(e.hasMoreElements()){
                String table = (String)e.nextElement();
                // The real-case name from the map is passed to getColumns, because the lower-case
                // key may not match on databases that compare names by case.
                table = (String)tables.get(table);
                Vector fields = new Vector();
                ResultSet rs = md.getColumns(
                    TelnebexProperties.getProperty(TelnebexProperties.DATABASE_JDBCDATABASE), null, table, null);
                try {
                while (rs.next()) {
                    // Column 4 of the getColumns result is COLUMN_NAME.
                    String name = rs.getString(4);
                    // A column name that appears more than once, ignoring case, is stored only
                    // once.
                    if(!fields.contains(name.toLowerCase())){
                        fields.add(name.toLowerCase());
                    }
                }
                } finally {
                    rs.close();
                }
                if(sortFields){
                    Collections.sort(fields);
                }
                // Overwrites the table's real-name String with its field Vector under the same
                // key, so the returned map holds only Vectors.
                tables.put(table.toLowerCase(), fields);
            }
            return tables;
        }catch(Exception e){
            logger.debug("Error getting field names and sizes: "+e.toString());
            throw e;
        }
    }

    /**
     * log the field names of a table
     */
    public static void showDescription(Hashtable tables, String tablename, String prepend){
        Object obj = tables.get(tablename);
        // A Hashtable value maps field names to sizes, and a Vector value is the list built by
        // getFieldNames; any other value, such as a String from getTableNames, logs nothing. For
        // table "users" with fields id and name the line reads "prefix: users ( id name )".
        if(obj instanceof Hashtable){
            // field name(lower case) -> field size
            Hashtable fields = (Hashtable)obj;
            String fieldList = "";
            Enumeration f = fields.keys();
            while(f.hasMoreElements()){
                fieldList += (String)f.nextElement()+" ";
            }
            logger.debug(prepend+": "+tablename+" ( "+fieldList+")");
        }else if(obj instanceof Vector){
            // Vector of field names(lower case)
            Vector fields = (Vector)obj;
            String fieldList = "";
            Iterator i = fields.iterator();
            while(i.hasNext()){
                fieldList += (String)i.next() +" ";
            }
            logger.debug(prepend+": "+tablename+" ( "+fieldList+")");
        }
    }

    /**
     * drop all tables from database; tables ending in "ejb2" are emptied instead
     */
    public static void dropTables(Connection con, String dbname) throws Exception {

        // get table names
        logger.debug("dropping tables...(building table list)");
        Hashtable tables = null;
        try {
            tables = getTableNames(con, dbname);
        } catch (Exception e) {
            logger.debug("error getting tables "+e.toString());
            throw e;
        }
        logger.debug("found "+tables.size()+" tables");
        // Returning here when there are no tables means no statement is ever created.
        if(tables.size()==0) return;

        // drop tables
        Statement stmt = null;
        try {
            try {
                stmt = con.createStatement();
            } catch (Exception e) {
                logger.debug("error creating statement "+e.toString());
                throw e;
            }
            logger.debug("deleting tables...");
            Enumeration en = tables.keys();
            while (en.hasMoreElements()){
                String tablename = (String) en.nextElement();
                tablename = (String)tables.get(tablename);
                // The suffix test is case-sensitive and uses the real table name, so "ORDERS_EJB2"
                // would be dropped rather than emptied.
                if (!tablename.endsWith("ejb2")) {
                    String query = "DROP TABLE "+tablename;
                    logger.debug("deleting table "+tablename+" with query '"+query+"'");
                    try {
                        stmt.execute(query);
                    } catch (Exception ex) {
                        logger.debug("error dropping table "+tablename+" ..."+ex.toString());
                    }
                } else {
                    logger.debug("- found "+tablename+" - not dropping, but removing all content...");
                    String query = "DELETE FROM "+tablename;
                    try {
                        stmt.execute(query);
                    } catch (Exception ex) {
                        logger.debug("error deleting all from table "+tablename+" ..."+ex.toString());
                    }
                }

            }
        } finally {
            // The single statement shared by every query is closed here, even if the loop throws.
            closeStatement(stmt);
        }
    }
    
    /**
     * {@link DBConversion#UnicodeSupported} is set depending on whether the
     * current target database is MySQL.
     */
    public static void setDBConversion(){
    	// The comparison ignores case, so "MySQL" and "MYSQL" also turn Unicode support on; any
    	// other value, including null, turns it off.
    	if ("mysql".equalsIgnoreCase(TelnebexProperties.DATABASE)){
    		DBConversion.UnicodeSupported = true;
    	}
    	else{
    		DBConversion.UnicodeSupported = false;	
    	}
    }

    /**
     * get a connection using the configured JDBC driver and url
     */
    public static Connection getUrlConnection() throws Exception {
        // Loading the driver class lets drivers that register themselves on class loading become
        // known to DriverManager before the connection is requested.
        Class.forName(TelnebexConfig.getJdbcDriver());
        return DriverManager.getConnection(
                TelnebexConfig.getJdbcUrl(),
                TelnebexConfig.getProperty(TelnebexProperties.DATABASE_JDBCUSER),
                TelnebexConfig.getProperty(TelnebexProperties.DATABASE_JDBCPASSWORD)
            );
    }


    /**
     * get a connection from the Telnebex Server data source
     * 
     * @return connection
     */
    public static Connection getSrcConnection() throws Exception {
        InitialContext myContext = new InitialContext();
        // The JNDI name comes from configuration, and the lookup fails with a naming exception
        // when nothing is bound under it.
        DataSource ds = (DataSource) myContext.lookup(TelnebexProperties.getJdbcDataSource());
        return ds.getConnection();
    }

    /**
     *  close a connection
     */
    public static void closeConnection(Connection con) throws Exception {
        // A null connection is accepted and ignored, so callers may pass one that was never
        // opened.
        if (con != null)
            con.close();
    }

    /**
     * The caller owns the returned statement and should release it with closeStatement.
     */
    public static Statement getStatement(Connection con) throws Exception {
        return con.createStatement();
    }

    public static void closeStatement(Statement stmt) throws Exception {
        if (stmt != null)
            stmt.close();
    }

}
