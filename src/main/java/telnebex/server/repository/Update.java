/*
 * Declares the repository's delete operations as abstract methods and gives subclasses a shared
 * SQL batch runner. Callers obtain a concrete instance through newUpdate, which loads a fixed
 * implementation class by name.
 */
package telnebex.server.repository;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.sql.DataSource;

public abstract class Update {
    /**
     * Loads the named class and calls its no-argument constructor. A missing class, or a class
     * that does not extend Update, fails here with an exception.
     */
    public static Update newUpdate() throws Exception {
        Class updateClass = Class.forName("telnebex.server.repository.mysql.Update");
        return (Update)updateClass.newInstance();
    }

    public abstract void DeleteVariableOnly(String dataSource,
                                            String dbName,
                                            String variableID) throws Exception;

    public abstract void DeleteStudy(String dataSource,
                                     String dbName,
                                     String studyID) throws Exception;

    public abstract void DeleteStudyOnly(String dataSource,
                                         String dbName,
                                         String studyID) throws Exception;

    public abstract void DeleteEGMSResourceOnly(String dataSource,
                                                String dbName,
                                                String resourceID) throws Exception;

    /**
     * Looks up the DataSource under the given JNDI name and queues every command on one Statement
     * in Vector order, so the returned counts match that order. Elements must be Strings. The
     * finally block closes the statement, then the connection, even if the lookup or a command
     * fails.
     */
    public int[] execute(String datasource, Vector sqlCommands) throws Exception {
        InitialContext myContext = new InitialContext();
        Connection c = null;
        Statement stmt = null;

        try {
            DataSource ds = (DataSource)myContext.lookup(datasource);
            c = ds.getConnection();
            stmt = c.createStatement();

            int j = sqlCommands.size();
            for (int i = 0; i < j; i++) {
                stmt.addBatch((String)sqlCommands.elementAt(i));
            }
            return stmt.executeBatch();
        } finally {
            if(stmt != null){
                stmt.close();
            }
            if(c != null){
                c.close();
            }
        }
    }
}
