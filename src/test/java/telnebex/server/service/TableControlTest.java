/*
 * Drops every table in the configured database over a direct JDBC connection, runs
 * TableControl.init, and reads the schema back. It then checks columns, the presence of a table
 * and a FULLTEXT index.
 */
package telnebex.server.service;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

import telnebex.server.configuration.TelnebexProperties;
import telnebex.server.database.DatabaseUtils;

/**
 * Needs the database started by bin/db-start.sh; empties it.
 */
public class TableControlTest {

    @Test
    public void createsTheTablesOnAnEmptyDatabase() throws Exception {
        String db = TelnebexProperties.getProperty(TelnebexProperties.DATABASE_JDBCDATABASE);
        Connection con = DatabaseUtils.getUrlConnection();
        DatabaseUtils.dropTables(con, db);
        // Set before init, as the server tests do before TableControl runs.
        TelnebexProperties.isRunTime = true;

        new TableControl().init();

        // getFieldNames maps each table name to a Vector of its column names; the keys are looked
        // up in lower case.
        Hashtable tables = DatabaseUtils.getFieldNames(con, db, true);
        assertTrue(((Vector) tables.get("studyejb")).contains("title"));
        assertTrue(((Vector) tables.get("sectionvariable")).contains("variableid"));
        assertTrue(tables.containsKey("userejb"));
        // SHOW INDEX is MySQL syntax; next() is true only if StudyEJB has a FULLTEXT index named
        // ft_title.
        assertTrue(con.createStatement().executeQuery(
            "SHOW INDEX FROM StudyEJB WHERE Key_name='ft_title' AND Index_type='FULLTEXT'").next());
        con.close();
    }
}
