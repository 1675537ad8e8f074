/*
 * Turns an XML description of database tables into a MySQL script that drops and recreates the
 * database and its tables. The constructor opens the output file and parses the schema, logging
 * rather than throwing on failure. A later toSQL call writes the script in one pass and closes the
 * stream. While each table is written, its fields are kept in a map that is rebuilt per table.
 */
package telnebex.server.ddi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class takes the xml schema representation of all the database table and fields
 * and outputs a SQL file (for mysql) which is used to create the actual database
 */
public class Schema2SQL {

    Document doc;
    PrintStream fw;
    boolean first = true;
    String database;
    Hashtable currentFields;

    private static Log logger = LogFactory.getLog(PMFieldMapper.class);

    public static void main(String[] argv) {
        Schema2SQL sql;
        // With the wrong argument count, the usage text is only logged at debug level and the
        // generator still runs on built-in paths.
        if (argv.length != 3) {
            logger.debug("usage: java Schema2XML <schema.xml> <output file> <database name>");
            sql = new Schema2SQL("d:\\faster\\src\\nesstar\\server\\ddi\\schema.xml","d:\\faster\\src\\nesstar\\server\\ddi\\tmp.txt","HC");
            sql.toSQL();
        } else {
            sql = new Schema2SQL(argv[0], argv[1], argv[2]);
            sql.toSQL();
        }
    }

    public Schema2SQL(String schema, String writeFile, String database) {
        this.database = database;
        try {
            fw = new PrintStream(new FileOutputStream(new File(writeFile)));
        } catch (IOException ex) {
            logger.error(ex, ex);
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(new File(schema));
        } catch (SAXException sxe) {
            // Error generated during parsing
            Exception x = sxe;
            // When a SAX error wraps another exception, the wrapped cause is logged instead.
            if (sxe.getException() != null) {
                x = sxe.getException();
            }
            logger.error(x, x);
        } catch (Exception ex) {
            logger.error(ex, ex);
        }
    }

    public void toSQL() {
        // A failed constructor leaves the stream or document null, so nothing is written beyond
        // closing any opened stream.
        if (fw == null || doc == null) {
            logger.error("Output file or schema not available; no SQL generated");
            if (fw != null) {
                fw.close();
            }
            return;
        }
        //first set up database DROP IF EXISTS, CREATE, USE
        writeln("DROP DATABASE IF EXISTS " + this.database + ";");
        writeln("CREATE DATABASE " + this.database + ";");
        writeln("USE " + this.database);

        NodeList n;
        n = doc.getElementsByTagName("table");
        for (int i = 0; i < n.getLength(); i++) {
            // Each table gets its CREATE TABLE first and then its separate full-text index
            // statements.
            createTable((Element) n.item(i));
            indexTable((Element) n.item(i));
        }
        fw.close();
    }

    private void createTable(Element node) {
        this.currentFields = new Hashtable();
        String name = node.getAttribute("tablename");
        writeln("DROP TABLE IF EXISTS " + name + ";");
        write("CREATE TABLE " + name);
        write(" (");
        NodeList n;
        n = node.getElementsByTagName("field");
        for (int i = 0; i < n.getLength(); i++) {
            Element e = (Element) n.item(i);
            String field = e.getAttribute("name");
            currentFields.put(field, e);
        }
        // The Hashtable decides column order, so it need not match the document. The loop writes a
        // comma only between fields, never after the last.
        Iterator i = this.currentFields.keySet().iterator();
        Element e = (Element) this.currentFields.get(i.next());
        while (i.hasNext()) {
            createField(e);
            write(",");
            e = (Element) this.currentFields.get(i.next());
        }
        createField(e);
        writeln(");");
    }

    private void createField(Element node) {
        String field = node.getAttribute("name");
        String type = node.getAttribute("dtype");
        // Overwriting an existing key is not a structural change, so the running key iterator is
        // unaffected.
        currentFields.put(field, "dummy");
        write(field + " " + type);

        //if PK or indexed then put in the key
        String index = node.getAttribute("index");
        // The key clause is added inside the column list, e.g. id INT with PK gives "id INT NOT
        // NULL,PRIMARY KEY (id)" and name VARCHAR(9) with True gives "name VARCHAR(9),KEY (name)".
        if ("PK".equals(index)) {
            write(" NOT NULL,");
            write("PRIMARY KEY (" + field + ")");
        } else if ("True".equals(index)) {
            write(",KEY (" + field + ")");
        }
    }

    private void indexTable(Element node) {
        String table = node.getAttribute("tablename");
        NodeList n;
        n = node.getElementsByTagName("field");
        for (int i = 0; i < n.getLength(); i++) {
            node = (Element) n.item(i);
            String index = node.getAttribute("index");
            String name = node.getAttribute("name");
            // Any index value starting with "Full" adds a statement such as "CREATE FULLTEXT INDEX
            // t_body_index on t (body);" for table t and field body.
            if (index.startsWith("Full")) {
                write("CREATE FULLTEXT INDEX " + table + "_" + name + "_index on " + table + " (");
                write(node.getAttribute("name"));
                writeln(");");
            }
        }
    }


    private void write(String txt) {
        fw.print(txt);
    }

    private void writeln(String txt) {
        fw.println(txt);
    }
}
