/*
 * Tests whether the main database and the security database can be reached. Each check opens an
 * SQLDB with a driver, URL, user and password and runs its connection test. The main and security
 * checks read these settings from the inherited configuration and report failure as an
 * SQLException, while checkDBConnection takes them as arguments and reports failure as false. Two
 * helpers pull the port and the database name out of a JDBC URL string.
 */
package telnebex.server.database;

import java.sql.SQLException;

import telnebex.server.configuration.TelnebexConfig;
import telnebex.util.SQLDB;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Checks connections to the configured databases.
 */
public class DatabaseConnection extends TelnebexConfig {
	public static final String ServerEJB = "ServerEJB";

    /**
     * logger for general logging
     */
    private static Log logger=LogFactory.getLog(DatabaseConnection.class );

    /**
     * check if we can connect to the database
     */
    public static boolean checkDatabaseConnection() throws SQLException {
        try {
            return tryDBConnection(getJdbcDriver(), getJdbcUrl(), getProperty(TelnebexConfig.DATABASE_JDBCUSER), getProperty(TelnebexConfig.DATABASE_JDBCPASSWORD));
        }catch(Exception e) {
            throw (SQLException)e;
        }
    }
    /**
     * check if we can connect to the security database
     */
    public static boolean checkSecurityConnection() throws SQLException {
        try{
            return tryDBConnection(getJdbcSecurityDriver(), getJdbcSecurityUrl(), getProperty(TelnebexConfig.DATABASE_JDBCSECURITYUSER), getProperty(TelnebexConfig.DATABASE_JDBCSECURITYPASSWORD));
        }catch(Exception e) {
            throw (SQLException)e;
        }
    }

    /**
     * Returns true only when the test succeeds; it never returns false. Any failure is logged with
     * the URL and rethrown as an SQLException, with other exception types wrapped so callers need
     * only catch SQLException.
     */
    private static boolean tryDBConnection(String driver, String url, String user, String pwd) throws SQLException {
        try {
            SQLDB db = new SQLDB(driver,url,user,pwd);
            if(db != null){
                db.testConnection();
            }
        }catch (Exception e) {
            logger.error("Could not connect to database using JDBC url "+url+"("+e+")");
            throw (e instanceof SQLException) ? (SQLException)e : new SQLException(e.toString(), e);
        }
        return true;
    }

    public static boolean checkDBConnection(String driver, String url, String user, String pwd){
        boolean connected = false;
        try{
            connected = tryDBConnection(driver, url, user, pwd);
        }catch(SQLException e){
            // Swallowing the exception here turns a failed test into a plain false for callers
            // that only need yes or no.
            connected = false;
        }

        return connected;
    }
    public static String parsePort(String jdbcurl) throws Exception {
        int pos1 = jdbcurl.lastIndexOf(":") + 1;
        int pos2 = jdbcurl.lastIndexOf("/");
        String port = jdbcurl.substring(pos1, pos2);
        // The parsed value is discarded; the call only makes a non-numeric port throw
        // NumberFormatException.
        Integer.parseInt(port);
        return port;
    }

    public static String parseDatabase(String jdbcurl) throws Exception {
        // With no '/' in the URL, pos1 becomes 0 and the name starts at the beginning of the
        // string.
        int pos1 = jdbcurl.lastIndexOf("/") + 1;
        // The database name lies between the last '/' and the last '?'. For
        // ".../telnebex?useUnicode=true" that gives "telnebex".
        int pos2 = jdbcurl.lastIndexOf("?");
        String database = pos2 < 0 ? jdbcurl.substring(pos1) : jdbcurl.substring(pos1, pos2);
        return database;
    }
}
