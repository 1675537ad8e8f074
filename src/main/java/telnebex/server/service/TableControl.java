/*
 * Brings an existing database in line with bundled SQL scripts. It runs the pre-alter statements
 * first, then compares the columns the database reports with those parsed from the CREATE TABLE
 * script; a missing column either aborts or drops every table. It then creates any absent table
 * and, if at least one CREATE was attempted, runs the alter script. The static connection,
 * database name and table map are shared: init opens the connection, verifyTables fills the map,
 * and createTables and executeAlters read it to skip tables that already exist. The parsing
 * helpers split scripts on semicolons and column lists on commas outside brackets.
 */
package telnebex.server.service;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import telnebex.api.utils.FileUtils;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.database.DatabaseUtils;
import telnebex.server.exception.TelnebexException;
import telnebex.server.translation.ServerTranslation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TableControl extends TelnebexConfig
{
/**
 * Logged at the start of every init call, even when init then returns early.
 */
String divider = "=-==-=-=-=-=-=-=-== verifying and building database -=-=-=-=-=-=-=-=-=-=";

    /**
     * Lowercase table name mapped to a Vector of its column names as read from the database.
     * Pre-alters run before verifyTables fills it, so on a first call a CREATE TABLE in that
     * script is checked against an empty map and is not skipped.
     */
    private static Hashtable dbTables  = new Hashtable();
    /**
     * Filled only by getViews, with each lowercase view name mapped to itself.
     */
    private static Hashtable dbViews   = new Hashtable();
    /**
     * Opened in init and closed in its finally block, so the other methods that use it only work
     * while init is running.
     */
    private static Connection con      = null;
    private static String dbname       = "";

/**
 * Collects one message per missing column during verifyTables; it is reported in the exception or
 * the log when verification fails.
 */
String verifyError = "";


  private static Log logger  = LogFactory.getLog(TableControl.class);

public static void main(String[] args)
{
    // edit to reflect your location.
    setServerHome("c:\\JBOSS");
    // Properties are reloaded after the home is set, presumably so they are read from that
    // location.
    reloadProperties();
    // Without this flag init logs the divider and returns without touching the database.
    isRunTime = true;
    try {
        TableControl tables = new TableControl();
        tables.init();
    } catch (Exception e) { logger.error("Error checking tables: "+e.toString()); }
}

public void init()
throws Exception
{
    logger.debug(divider);
    if (!isRunTime) return;

    try
    {
        DatabaseUtils.setDBConversion();
        dbname     = getProperty( DATABASE_JDBCDATABASE);
        logger.debug("Database Name: " + dbname);

        // build control tables
        logger.debug("");
        // Every step below uses this connection, and the finally block closes it whether the run
        // succeeds or throws.
        con = DatabaseUtils.getUrlConnection();

        logger.debug("Executing pre-alters.sql: (Note: failures here generally mean changes have already been applied)");
        logger.debug("");
        // These run before verification, so the structure they leave is what verifyTables
        // compares. executeAlters logs each failing statement and goes on to the next.
        Vector preAltersCmdList      = getCommands(getResourceContent(getPreAltersSql()));
        executeAlters(preAltersCmdList);

        // test database
        boolean verified = verifyTables();

        if (!verified) {
            String dropstructureonerror = getProperty("database.droponstructureerror");
            // Only the exact PROPERTY_FALSE value aborts; any other value leads to dropping all
            // tables.
            if ( dropstructureonerror.equals(PROPERTY_FALSE) ) {
                throw new TelnebexException( ServerTranslation.translate( 114) +": "+verifyError);
            }

            logger.debug( ServerTranslation.translate( 114) +": "+verifyError);
            logger.debug("drop database on db structure error? " + dropstructureonerror );
            DatabaseUtils.dropTables(con, dbname);
            // Clearing the map stops createTables from skipping the tables that were just dropped,
            // so all of them are recreated.
            dbTables.clear();
        }
        else
        {
            logger.debug("Database Structure unchanged - Executing create tables");
            logger.debug("");
        }

        Vector tablesCmdList  = getCommands(getResourceContent(getTablesSql()));
        // True when at least one CREATE was attempted, even if it failed. If every table already
        // exists, alters.sql is skipped.
        boolean executeAlters = createTables(tablesCmdList);

        if (executeAlters) {
            logger.debug("Executing alters.sql");
            logger.debug("");
            Vector altersCmdList = getCommands(getResourceContent(getAltersSql()));
            executeAlters(altersCmdList);
        }

    }
    catch (Exception e)
    {
        logger.error("Error running TableControl: "+ e.toString());
        // Rethrown after logging so the caller sees the failure; the finally block still closes
        // the connection.
        throw e;
    }
    finally
    {
        // close the connection
        DatabaseUtils.closeConnection( con );
    }
}

private boolean verifyTables()
throws Exception
{
    // Replaces the whole map, so entries from a previous run do not linger.
    dbTables = DatabaseUtils.getFieldNames( con, dbname, true);

    // An empty database counts as verified; createTables then builds every table from the script.
    if (dbTables.size() == 0)
    {
        logger.debug("Database is empty");
        return true;
    }

    // get tables.sql file
    String tables_sql   = getResourceContent(getTablesSql());

    // get commands
    Vector commands     = getCommands(tables_sql);


    // build newTables hashtable
    Hashtable newTables = new Hashtable();
    for (int i=0; i!=commands.size(); i++)
    {
        String cmd = (String)commands.elementAt(i);
        // Lowercased so it matches the lowercase keys in dbTables.
        String tablename = getTableNameFromCreateTable(cmd).toLowerCase();
        Vector fields = getCreateTableColumns(cmd, true);
        newTables.put(tablename.toLowerCase(), fields);
    }

    boolean verified  = true;

    // loop through fields and compare
    Enumeration e = newTables.keys();
    while (e.hasMoreElements())
    {
        // variables: table, vector of fields, vector of fields from db
        String tablename   = (String)e.nextElement();
        Vector newFields   = (Vector)newTables.get(tablename);
        Vector dbFields    = (Vector)dbTables.get(tablename);

        // A table that is in the script but not in the database is not an error; createTables adds
        // it later.
        if (dbFields == null)
        {
            // New Tables are added.
            logger.debug("- new table '"+tablename+"' found & ignored");
            // if the table is not in the database - not a problem - add to database.
            continue;
        }

        DatabaseUtils.showDescription(dbTables, tablename, " db");
        DatabaseUtils.showDescription(newTables, tablename, "new");
        logger.debug("     "+tablename+"(db:"+dbFields.size()+")(new:"+newFields.size()+")");

        // loop through fields of this table
        for (int i=0; i!=newFields.size(); i++)
        {
            // Only script columns are checked, so extra database columns pass. For example, script
            // (id, email) against database (id) records that email is missing and fails.
            String newField = ((String)newFields.elementAt(i)).toLowerCase();
            if (!dbFields.contains(newField)) {
                // FAILED - create table & drop db
                verifyError += "\ndatabase table '"+tablename+"' does not contain field '"+newField+"'. ";
                // The loop continues so that every missing column is added to verifyError.
                verified = false;
            }
        }
    }

    return verified;
}

/**
 * Each piece ending in ';' becomes one trimmed command. Text after the last semicolon is dropped,
 * and two semicolons in a row add an empty command: "a; b;c" gives ["a", "b"].
 */
public Vector getCommands(String cmds)
throws Exception
{
    Vector commands = new Vector();

    int beg=0;
    while (true)
    {
        int end = cmds.indexOf(';', beg);
        if (end == -1) break;
        String cmd = cmds.substring(beg, end).trim();
        commands.add(cmd);
        beg = end+1;
    }
    logger.debug("[getCommands] "+ commands.size() +" commands found");
    return commands;
}

/**
 * Treats every command as a CREATE TABLE. It sorts the column definitions, skips tables already in
 * dbTables, and logs execution errors without stopping.
 */
private boolean createTables(Vector commands)
throws Exception
{
    Statement stmt    = con.createStatement();
    boolean executed = false;


    for(int i=0; i!=commands.size(); i++)
    {
        String cmd = (String)commands.elementAt(i);
        String tablename = getTableNameFromCreateTable(cmd).toLowerCase();

        // If sorting throws, the statement runs with its original column order.
        try{ cmd = sortCreateTableColumns(cmd); }
        catch (Exception e) { logger.error("Error sorting column names: "+ e.toString());}

        if ( dbTables.containsKey(tablename) )
        {
            logger.debug("table "+ tablename+" exists. Skipping...");
            continue;
        }
        logger.debug("SQL: "+cmd);
        try{ stmt.execute(cmd); }
        catch(Exception e) { logger.error(e,e); }
        // Set after the attempt whether or not execute succeeded.
        executed = true;
    }
    stmt.close();
    return executed;
}


public void executeAlters(Vector commands)
throws Exception
{
    Statement stmt    = con.createStatement();
    for(int i=0; i!=commands.size(); i++)
    {
        String cmd = (String)commands.elementAt(i);
        logger.debug("SQL: "+cmd);
        // The prefix test is case-sensitive. getTableNameFromCreateTable then starts reading at
        // index 12, which is exactly after "CREATE TABLE".
        if ( cmd.startsWith("CREATE TABLE") )
        {
            String tablename = getTableNameFromCreateTable(cmd).toLowerCase();
            if ( dbTables.containsKey(tablename) )
            {
                logger.debug("table "+ tablename+" exists. Skipping...");
                continue;
            }
        }
        try{ stmt.execute(cmd); }
        catch(Exception e)
        {
            // INFO: no errors about duplicate indexes.
            if ( !(cmd.startsWith("CREATE FULLTEXT INDEX") || cmd.startsWith("CREATE INDEX")) ||
                  e.getMessage().indexOf("Duplicate key name '") < 0)
                 logger.error(e,e);
        }
    }
    stmt.close();
}


private void getViews()
throws Exception
{
    Statement stmt   = con.createStatement();
    // Reads view names from the sysobjects catalog, where xtype 'V' marks a view.
    ResultSet rs     = stmt.executeQuery("select name from sysobjects where xtype = 'V'");

    while (rs.next())
    {
        String s = rs.getString("name");

        dbViews.put( s.toLowerCase(), s.toLowerCase());

        logger.debug("Found view '"+s+"'");
    }
}

private String getTableNameFromCreateTable(String sql)
throws Exception
{
    // Keeps the text before the first '('. A statement without '(' makes substring throw
    // StringIndexOutOfBoundsException.
    sql = sql.substring(0, sql.indexOf('('));
    // 13 is the length of "create table ". For "create table foo (" this gives "foo"; if the
    // lowercase phrase is absent, indexOf returns -1 and reading starts at 12.
    String tablename = sql.substring( sql.indexOf("create table") + 13 , sql.length());
    return tablename.trim();
}

/**
 * Returns the lowercase first word of each column definition, optionally sorted. For "create table
 * t (b int, a varchar(10), primary key (a))" it splits "b int" and "a varchar(10)", stops at the
 * key clause, and returns [a, b].
 */
private Vector getCreateTableColumns(String sql, boolean sortColumns)
throws Exception
{
    String beforeBrackets  = sql.substring(0, sql.indexOf('(') + 1);
    sql                 = sql.substring(sql.indexOf('(') + 1, sql.lastIndexOf(')'));

    boolean gotKey         = false;
    String primaryKey      = "";

    if (sql.indexOf("primary key") != -1)
    {
        gotKey      = true;
        primaryKey = sql.substring(sql.indexOf("primary key"), sql.lastIndexOf(')')+1 );
    }

    Vector columns      = new Vector();
    while (true)
    {
        // default action
        if ( sql.indexOf(',') == -1 ) break;

        // Returns -1 only when the brackets in the remaining text do not balance.
        int pos = getNextComma(sql);
        if ( pos == -1)
        {
            logger.debug("getNextComma() failed. (Returned -1). Insert='"+sql+"'");
            throw new Exception( ServerTranslation.translate( 116, new Object[]{ sql} ) );
        }

        String column = sql.substring(0, pos);

// checkEqualBrackets() always returns true

        if ( !checkEqualBrackets(column ) )
        {
            logger.debug("get Equal Brackets Comma failed! Returned incorrect result");
            throw new Exception( ServerTranslation.translate( 118, new Object[]{sql} ) );
        }

        // The first segment containing "primary key" ends parsing: emptying sql makes the next
        // loop test break, so this and all later segments are not added.
        if (column.indexOf("primary key") != -1)
        {
            sql = "";
            continue;
        }

        // getNextComma returns sql.length() when the only commas are inside brackets, as in "a
        // decimal(10,2)"; Math.min keeps the substring in range and leaves sql empty.
        sql = sql.substring(Math.min(pos+1, sql.length()),sql.length());

        column = column.trim().toLowerCase();
        // Keeps the text up to the first space. A segment with no space, such as a lone name,
        // makes indexOf return -1 and substring throw.
        column = column.substring(0, column.indexOf(' '));

        columns.add(column);
    }
    // Adds the last definition, which has no trailing comma, unless the statement has a primary
    // key clause.
    if (!gotKey && sql.trim().length() > 0) columns.add(sql.trim().toLowerCase().split("\\s+")[0]);

    if (sortColumns)
        Collections.sort(columns);
    return columns;
}

/**
 * Rebuilds the CREATE statement with its column definitions sorted by their full text and the
 * primary key clause appended last. "create table t (b int, a int)" becomes "create table t ( a
 * int, b int )", because the last definition is added untrimmed and its leading space sorts first.
 */
private static String sortCreateTableColumns(String sql)
throws Exception
{
    String createStart  = sql.substring(0, sql.indexOf('(') + 1);
    sql              = sql.substring(sql.indexOf('(') + 1, sql.lastIndexOf(')'));

    boolean gotKey      = false;
    String primaryKey   = "";
    if (sql.indexOf("primary key") != -1) {
        gotKey      = true;
        primaryKey  = sql.substring(sql.indexOf("primary key"), sql.lastIndexOf(')')+1 );
    }

    Vector columns      = new Vector();
    while (true)
    {
        if (sql.indexOf(',') == -1) break;
        int pos = getNextComma(sql);

        if ( pos == -1) {
            logger.debug("getNextComma() failed. (Returned -1). Insert='"+sql+"'");
            throw new Exception( ServerTranslation.translate( 116, new Object[]{sql} ) );
        }

        String column = sql.substring(0, pos);
// checkEqualBrackets() always returns true
        if ( !checkEqualBrackets(column )) {
            logger.debug("get Equal Brackets Comma failed! Returned incorrect result");
            throw new Exception( ServerTranslation.translate( 118, new Object[]{sql} ) );
        }

        if (column.indexOf("primary key") != -1) {
            sql = "";
            continue;
        }

        // Unlike the guarded version, this throws when pos equals sql.length(), as with "a
        // decimal(10,2)"; createTables catches that and keeps the unsorted statement.
        sql = sql.substring(pos+1,sql.length());
        column = column.trim();
        columns.add(column);
    }

    if (!gotKey) columns.add(sql);

    Collections.sort(columns);

    String columnList = columns.toString();
    // Vector.toString gives "[x, y]"; removing the brackets leaves the definitions joined by ", ".
    String newCreate  = columnList.substring( columnList.indexOf('[') + 1, columnList.indexOf(']'));

    newCreate = createStart + newCreate;
    if (gotKey)
        newCreate += ", " + primaryKey;
    newCreate += " )";

    return newCreate;
}

/**
 * Tracks bracket depth, so commas inside type arguments are ignored. "a decimal(10,2), b int"
 * gives 15, not 12. With no such comma it returns the length if the brackets balance, otherwise
 * -1.
 */
private static int getNextComma(String sql)
{
    // position of the next comma outside brackets
    int open = 0;
    char current;
    for (int i=0; i!=sql.length(); i++) {
        current = sql.charAt(i);
        if (current == '(') open++;
        if (current == ')') open--;
        if ((current == ',') && (open == 0) ) return i;
    }
    if (open == 0) return sql.length();
    return -1;
}

private static boolean checkEqualBrackets(String column)
{
    int open = 0;
    char current;
    for (int i=0; i!=column.length(); i++) {
        current = column.charAt(i);
        if (current == '(') open++;
        if (current == ')') open--;
    }

    if ( open == 0 ) {
        return true;
    }
    else {
        return true;
    }
}

  /**
    *  Gets a resource as a stream
    *  @param name The name of the resource to retrieve, relative to this class.
    */
  public static InputStream getResourceAsStream(String name) throws IOException
  {
    // A name without a leading '/' is resolved in this class's package; Class.getResourceAsStream
    // returns null when nothing is found.
    return TableControl.class.getResourceAsStream(name);
  }

  /**
    *  Gets a resource as a String.
    *  @param name The name of the resource to retrieve, relative to this class.
    */
  public static String getResourceContent(String name) throws IOException
  {
    return FileUtils.readAll( getResourceAsStream(name) );
  }

}
