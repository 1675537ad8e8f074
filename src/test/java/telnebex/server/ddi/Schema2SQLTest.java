/*
 * Writes a schema of three fields (one primary key, two full-text), runs Schema2SQL.main with the
 * schema, an output path and a database name, and compares the whole script after removing
 * carriage returns so line endings do not matter.
 */
package telnebex.server.ddi;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The MySQL script made from a small schema, full-text indexes on every "Full" field of the table. */
public class Schema2SQLTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void tableWithKeyAndFullTextIndexes() throws Exception {
        File schema = dir.newFile("schema.xml");
        File out = new File(dir.getRoot(), "out.sql");
        Files.write(schema.toPath(), ("<schema><table tablename=\"StudyEJB\" bean=\"Study\">"
                + "<field name=\"ID\" dtype=\"varchar(255)\" index=\"PK\"/>"
                + "<field name=\"title\" dtype=\"text\" index=\"FullText\"/>"
                + "<field name=\"label\" dtype=\"text\" index=\"FullText\"/></table></schema>").getBytes("UTF-8"));
        // The third argument names the database that is dropped, created and used at the top of
        // the script.
        Schema2SQL.main(new String[] {schema.getPath(), out.getPath(), "db"});
        String sql = new String(Files.readAllBytes(out.toPath()), "UTF-8").replace("\r", "");
        // The key column gets NOT NULL with its PRIMARY KEY clause right after it. The index
        // statements follow the schema's field order, title then label, unlike the columns.
        assertEquals("DROP DATABASE IF EXISTS db;\nCREATE DATABASE db;\nUSE db\nDROP TABLE IF EXISTS StudyEJB;\n"
                // columns come in Hashtable order
                + "CREATE TABLE StudyEJB (ID varchar(255) NOT NULL,PRIMARY KEY (ID),label text,title text);\n"
                + "CREATE FULLTEXT INDEX StudyEJB_title_index on StudyEJB (title);\n"
                + "CREATE FULLTEXT INDEX StudyEJB_label_index on StudyEJB (label);\n", sql);
    }
}
