/*
 * Translates a parsed query tree into MySQL SELECT text, runs it against a JNDI data source, and
 * returns each row as a single value or as an Object[]. execute reloads the per-column types into
 * fieldTypes when the data source changes. It then calls generateSQLQueryString, which calls
 * traverse to render every node into the shared buffer. At the OP_GET root, traverse distributes
 * AND over OR unless chains exceed chainLength, marks ORs whose neighbouring terms use different
 * tables as UNIONs, stores each SELECT's table set on its operator, and turns those sets into join
 * SQL from the Query.config paths. Date comparisons, full-text matching via Index.config and stop
 * words, and ORDER BY rewriting with IFNULL for date-like columns are applied along the way. The
 * join paths, indexed columns, stop words and data source name are static, are loaded lazily, and
 * are shared by all instances.
 */
package telnebex.server.repository.mysql;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import telnebex.server.ddi.PMFieldMapper;
import telnebex.server.repository.Operator;
import telnebex.server.repository.Property;
import telnebex.server.repository.QueryNode;
import telnebex.server.repository.ShortDateField;
import telnebex.server.translation.ServerTranslation;
import telnebex.util.DBConversion;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MySQL rendering of a parsed query. getTree, targetObject, chainLength, fieldTypes,
 * expandWildcards, isYearString and isYearMonthString are used here without being declared, so
 * they come from the parent Query.
 */
public class Query extends telnebex.server.repository.Query {

    	/**
    	 * Holds the SQL being generated. traverse() replaces it for each query. Several helpers
    	 * render a subtree into it, copy the new tail out with substring, cut it off again with
    	 * setLength, and then append a rewritten form.
    	 */
    	protected StringBuffer buffer;
    	/**
    	 * Join descriptions from Query.config, stored as String[2] entries of table path and join
    	 * SQL. The field is static, so it is loaded on the first generateJoins call and then
    	 * shared by every instance.
    	 */
    	protected static Vector paths = null;
    	/**
    	 * Full-text indexed column names from Index.config, with the letter after the first dot
    	 * lower-cased by caseAdjusted. The CONTAINS branches look up "table.column" names built by
    	 * getTableName and getFieldName in this list.
    	 */
    	protected static Vector indices = null;
    	/**
    	 * Stop words from the first line of the file named by the mysql.stopwords property. The
    	 * field is static and is filled once, by the first constructor call.
    	 */
    	protected static Vector stopWords = null;
    	/**
    	 * Name of the data source whose column types were last read into fieldTypes. execute
    	 * compares against it to decide whether findFieldTypes must run again.
    	 */
    	protected static String dataSource = null;

	private static Log logger = LogFactory.getLog(Query.class);
    
    /**
     * Parses through the parent constructor, then fills the static index and stop-word lists if
     * they are still null. Both loaders return an empty Vector on any failure instead of throwing.
     * A missing file therefore yields an empty list that is never retried, because the field is
     * then no longer null.
     */
    public Query(String queryString) throws Exception {
        super(queryString);
        if (indices == null) {
            indices = loadFullTextIndices();
        }
        if (stopWords == null) {
            stopWords = loadStopwords();
        }
    }
    
    /**
     * Runs the generated query on the named JNDI data source and returns one Vector element per
     * row. Each element is an Object[] of column values when the result has more than one column,
     * or the bare value when it has exactly one. The statement and connection are closed in the
     * finally block whether or not execution fails.
     */
    public Vector execute(String dataSource) throws Exception {
    	Connection c = null;
        Statement st = null;
        Vector result = new Vector();
        try {
        	InitialContext myContext = new InitialContext();
        	DataSource ds = (DataSource) myContext.lookup(dataSource);
        	c = ds.getConnection();
        	st = c.createStatement();

            // The comparison is by reference, so the column metadata is read again whenever the
            // name passed in is a different String object from the cached one, even if the text is
            // equal. fieldTypes has to be filled before SQL is generated, because adjustDate and
            // nonNullField read it.
            if (Query.dataSource != dataSource) {
                findFieldTypes(dataSource);
                Query.dataSource = dataSource;
            }
        	String str = generateSQLQueryString();
			logger.debug(str);

			// The SQL is logged before conversion; only the converted text is sent to the
			// database.
			ResultSet rs = st.executeQuery(DBConversion.UnicodeStringToDBText(str));

		logger.debug("executed, starting to read ResultSet");
	        ResultSetMetaData rsmd = rs.getMetaData();
	        int numberOfColumns = rsmd.getColumnCount();
	        
                // Branching once on the column count fixes the shape of every element. A select
                // list with a single column gives a Vector of values; a wider one gives a Vector
                // of arrays.
                if (numberOfColumns > 1) {
                    while (rs.next()) {
                        Object[] fields = new Object[numberOfColumns];
            
                        for (int i = 1; i <= numberOfColumns; i++) {
                            // Text and BLOB columns are read with getString so they arrive as
                            // Strings; every other type is left to the driver's getObject mapping.
                            // JDBC column indexes start at 1, hence fields[i - 1].
                            switch (rsmd.getColumnType(i)) {
                            case Types.LONGVARCHAR:
                            case Types.VARCHAR:
                            case Types.BLOB:
                                fields[i - 1] = rs.getString(i);
                                break;
                            default:
                                fields[i - 1] = rs.getObject(i);
                            }
                        }
           
                        result.addElement(fields);
                    }
                } else {
                    while (rs.next()) {
                        Object field;
                
                        switch (rsmd.getColumnType(1)) {
                        case Types.LONGVARCHAR:
                        case Types.VARCHAR:
                        case Types.BLOB:
                            field = rs.getString(1);
                            break;
                        default:
                            field = rs.getObject(1);
                        }
            
                        result.addElement(field);
                    }
                }
        } finally {
            // Under JDBC rules, closing the Statement also closes its ResultSet, so the result set
            // needs no separate close.
            if (st != null) {
                st.close();
            }
  	    if (c != null) {
                c.close();
	    }
	}		
		
		logger.debug("executed, finished reading ResultSet, got " + result.size() + " hits");
        return result;
    }

    /**
    * Load a list of foreign key relationships from a file. The file is
    * assumed to be in the java resource path so that it can be found by
    * Class.getResourceAsStream( path ) where path is the path searched
    * for a resource by the class. The file is in plain text format, where
    * comments are lines starting with # and entries are lines of the following
    * format:
    * <br/>
    * [{@code table#.table#...table#}]
    * <br/>
    * followed by the lines of SQL that join the tables.
    * <br/>
    *  where table# is the name of one of a collection of tables and the first
    *  entry in the list describes a path from the first table to the last table
    *  by listing their individual names separated by . characters. The second
    *  element consists of the SQL needed to perform a join between the two tables.
    *
    * @param resource the resource name, resolved relative to this class
    * @return a Vector containing entries with 2 elements, the description of the join followed by the
    * join SQL
    */
    protected Vector loadRelationshipPaths(String resource) throws Exception {
        // A name without a leading slash resolves relative to the package of the runtime class. A
        // missing resource gives a null stream, and building the reader on it then fails with an
        // exception.
        InputStream in = getClass().getResourceAsStream(resource);
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        Vector result = new Vector();
        
        // Scan the file for a line that starts with [.
        // the string between the starting [ and the final ] describes the tables to be joined
        // gather the lines following the join string and append the lines together
        // until the next line starting with [.
        String line = r.readLine();

        // Each outer pass either skips a comment or stray line, or consumes one bracketed header
        // plus its body. The inner loop stops on the next header without reading past it, so the
        // outer loop sees that header on its next pass.
        while (line != null) {
            if (line.startsWith("#")) {
                line = r.readLine();
            }
            else if (line.startsWith("[")) {
                // The first and last characters are dropped on the assumption that the header ends
                // with ']'. For example, "[PersonEJB.AddressEJB]" gives the path
                // "PersonEJB.AddressEJB".
                String path = line.substring(1, line.length() - 1).trim();
                String val = "";

                line = r.readLine();
    
                while (line != null) {
                    if (line.startsWith("#")) {
                        // Comment line - ignore.
                        line = r.readLine();
                    }
                    else if (line.startsWith("[")) {
                        // The header is left in line, unread, so the outer loop starts the next
                        // entry with it.
                        break;
                    }
                    else if (line.length() > 0) {
                        // Non-blank body lines are joined with single spaces, so a join written
                        // over three lines becomes one SQL fragment. Blank lines contribute
                        // nothing.
                        if (val.length() > 0) {
                            val = val + " ";
                        }

                        val = val + line;
                        line = r.readLine();
                    }
                    else {
                        line = r.readLine();
                    }
                }

                // A header followed directly by another header, or by the end of the file, still
                // yields an entry, with an empty join string.
                String[] elem = new String[2];

                elem[0] = path;
                elem[1] = val;

                result.addElement(elem);
            }
            else {
                // Non-comment lines before the first header are ignored.
                line = r.readLine();
            }
        }
        
        // The reader is closed only when the whole file was read without an exception.
        r.close();
        return result;
    }
    
    /**
     * Scores how well a join path fits the tables still to be joined. It returns 0 when the path
     * does not start at tables[0]. Otherwise it counts the later tables found after the first path
     * element, but only when one of them ends the path. With tables [AEJB, BEJB, CEJB],
     * "AEJB.BEJB.CEJB" scores 2, "AEJB.BEJB.DEJB" scores 0 because no listed table ends it, and
     * "BEJB.CEJB" scores 0 because it starts elsewhere.
     */
    protected int numMatchingTables(String path, Vector tables) {
        // Match the same source table.
        String leftTable =  (String)tables.elementAt(0);
        
        // Appending the dot stops a path whose first table merely begins with the same text, such
        // as "AEJBX.BEJB" for AEJB, from matching.
        if (!path.startsWith(leftTable + ".")) {
            return 0;
        }

        int leftTableLength = leftTable.length();
        
        // Count the tables contained in the path but not at the start.
        // Only count if one of the tables ends the path.
        boolean finishedPath = false;
        int numContained = 0;
        int j = tables.size();

        for (int i = 1; i < j; i++) {
            String table = (String)tables.elementAt(i);

            if (path.endsWith("." + table)) {
                finishedPath = true;
                numContained++;
            }
            else if (path.indexOf("." + table) >= leftTableLength) {
                numContained++;
            }
        }

        if (finishedPath) {
            return numContained;
        }
        else {
            return 0;
        }
    }

    /**
     * Returns a copy of tables without every element named in the path except the first, so the
     * source table stays at index 0 for the next round of generateJoins. For example, [AEJB, BEJB,
     * CEJB] with path "AEJB.BEJB" gives [AEJB, CEJB]. removeElement drops only the first equal
     * element.
     */
    protected Vector removePathTables(Vector tables, String path) {
        Vector result = new Vector(tables);
        StringTokenizer pathElements = new StringTokenizer(path, ".");
        boolean first = true;
        
        while (pathElements.hasMoreElements()) {
            String tableName = pathElements.nextToken();
            
            if (first) { first = false; }
            else {
                result.removeElement(tableName);
            }
        }
        
        return result;
    }
    
    /**
     * Counts path elements as dots plus one: "AEJB.BEJB.CEJB" has 3, and a string without a dot
     * has 1.
     */
    protected int numTablesInPath(String path) {
        int numTables = 1;
        int i = 0;
        
        while ( (i = path.indexOf('.', i)) >= 0 ) {
            numTables++;
            i++;
        }
        
        return numTables;
    }

    /**
    * Generates the SQL involved in a series of join operations based on
    * the foreign key relationships described in an external file. If no
    * join path described exactly corresponds to the tables to be joined,
    * an exception is raised.
    *
    * @param tables the Vector of Strings that are the names of the tables to be joined
    * @return a String that is the joins needed to be added to the query to join the tables
    */
    protected String generateJoins(Vector tables) throws Exception {
        // Loaded on the first call and then kept in the static field for all later queries of
        // every instance.
        if (paths == null) {
            paths = loadRelationshipPaths("Query.config");
        }
        
        // With only the target table, or none, no join is needed, and an empty string is added to
        // the FROM clause.
        if (tables.size() <= 1) {
            return "";
        }

        String path = null;
        String result = "";
        int pathIndex = -1;
        int j = paths.size();
        int numTables = tables.size();
    
        // Greedy selection. Each round takes the path covering the most remaining tables, breaks
        // ties in favour of the path with fewer elements, and keeps the earlier entry when both
        // are still equal, because the test is strict. Each chosen path ends with a remaining
        // table, which removePathTables then drops. The count therefore falls every round, and the
        // loop ends when only the source table is left.
        while (numTables > 1) {
            int numMatched = 0;
            pathIndex = -1;

            for (int i = 0; i < j; i++) {
                String newpath = ((String[])paths.elementAt(i))[0];
                int k = numMatchingTables(newpath, tables);
                
                if (k > 0) {
                    if (k > numMatched) {
                        path = newpath;
                        pathIndex = i;
                        numMatched = k;
                    }
                    else if (k == numMatched)
                    {
                        // path cannot be null here: k equals numMatched, and numMatched only
                        // becomes positive after path was set in this same round.
                        if (numTablesInPath(newpath) < numTablesInPath(path)) {
                            path = newpath;
                            pathIndex = i;
                        }
                    }
                }
            }

            // No configured path starts at the source table and ends at a remaining table, so the
            // join cannot be built. The message carries the list of tables still unjoined.
            if (pathIndex == -1) {
                Object[] params = { tables.toString() };
                String msg = ServerTranslation.translate(129, params);
                throw new Exception(msg);
            }

            if (result.length() > 0) {
                result += " ";
            }

            // Fragments appear in the order they were chosen, separated by single spaces.
            result += ((String[])paths.elementAt(pathIndex))[1];

            tables = removePathTables(tables, path);
            numTables = tables.size();
        }
        
        return result;
    }

    /**
     * Lower-cases the first character after the first dot, so "PersonEJB.LastName" becomes
     * "PersonEJB.lastName". A name without a dot, or one starting with a dot, is returned
     * unchanged.
     */
    protected static String caseAdjusted(String val) {
        int i = val.indexOf('.');

        if (i > 0) {
            char ch = Character.toLowerCase(val.charAt(i + 1));

            return val.substring(0, i + 1) + ch + val.substring(i + 2);
        }
        else {
            return val;
        }
    }
    
    /**
    * Loads a vector with the full-text-indexed column names listed from the
    * resource file Index.config.
    */
    protected Vector loadFullTextIndices() {
        String resource = "Index.config";
        Vector result;
        InputStream in = null;
        
        // Any failure, including a missing resource or a read error, leaves an empty list. No
        // column then qualifies for MATCH, and every CONTAINS falls back to LIKE or LOCATE.
        try
        {
            result = new Vector();

            Class metaClass = getClass();
            in = metaClass.getResourceAsStream(resource);
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));

            // Get the index names.

            String line = r.readLine();

            while (line != null) {
                // Lines are trimmed before the '#' test, so indented comment lines and lines of
                // spaces are skipped too. The join file reader does not trim.
                line = line.trim();
        
                if (line.startsWith("#")) {
                    line = r.readLine();
                }
                else if (line.length() > 0) {
                    result.addElement(caseAdjusted(line));
                    line = r.readLine();
                }
                else {
                    line = r.readLine();
                }
            }
        }
        catch (Exception e) {
            result = new Vector();
        }
        finally {
            // Closing the stream also releases the reader built on it; a close failure is ignored
            // because the list is already complete.
            if (in != null) {
                try { in.close(); } catch (IOException e) { }
            }
        }

        return result;
    }

    /**
       Loads the stop words from the file named by the mysql.stopwords property.
     */

    protected Vector loadStopwords()
    {
        // Starts empty so that every early exit and failure returns an empty list rather than
        // null. isStopWord relies on this when it calls contains on the unquoted path without a
        // null check.
        Vector result = new Vector();
        
        try
        {
            // Look up the property through reflection.
            Class propertiesClass = Class.forName("telnebex.server.configuration.TelnebexProperties");
            // The property class is reached by reflection through a static getProperty(String).
            // invoke passes null as the target, which works only for a static method, and any
            // lookup or invocation failure ends in the catch below.
            Class[] signature = new Class[1];
            signature[0] = String.class;
            Method getProperty = propertiesClass.getDeclaredMethod("getProperty", signature);
            Object[] args = new Object[1];
            args[0] = "mysql.stopwords";
            String filename = (String)getProperty.invoke(null,args);

            FileInputStream in = null;

            if (filename != null)
            {
                try {
                    in = new FileInputStream(filename);
                } catch (IOException e) { in = null; }
            }

            // Either no property was set or the file could not be opened; both cases yield an
            // empty list.
            if (in == null) {
                // No stop word file configured or readable.
                return result;
            }

            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));

            // The first line holds all stop words separated by whitespace.
            String line = r.readLine();
            // Only the first line is read, so all stop words must be on it, separated by
            // whitespace. If the file is empty, line is null, the tokenizer constructor throws,
            // and the catch returns an empty list.
            r.close();
            StringTokenizer tokens = new StringTokenizer(line);
            
            while (tokens.hasMoreTokens())
            {
                String token = tokens.nextToken();
                result.addElement(token);
            }
        }
        catch (Exception e) { result = new Vector(); }

        return result;
    }

    /**
    * Generates an SQL select query from the parsed query tree.
    */
    public String generateSQLQueryString() throws Exception {
        
        // Without a parsed tree there is nothing to translate, so a translated error is raised
        // instead of returning empty SQL.
        if (getTree() == null) {
            throw new Exception(ServerTranslation.translate(122));
        }
        
        return traverse();
    }
    
    protected boolean hasLongOrAndChains(QueryNode root) {
        return hasLongOrChains(root) || hasLongAndChains(root);
    }
    
    protected boolean hasLongOrChains(QueryNode root) {
        return hasLongChains(root, Operator.OP_OR);
    }
    
    protected boolean hasLongAndChains(QueryNode root) {
        return hasLongChains(root, Operator.OP_AND);
    }
    
    /**
     * Reports whether any node starts a chain of more than chainLength nodes with operator op.
     * From an op root, it follows op nodes down the left spine of the left child, then, with the
     * same counter, down the right spine of the right child. It then recurses into both children,
     * so every node is tried as a start. With chainLength 2, an AND whose left child, left
     * grandchild and left great-grandchild are all ANDs counts 3 and returns true.
     */
    protected boolean hasLongChains(QueryNode root, int op) {
        if (root == null) {
            return false;
        }
        
        // Measure chain length.
        int i = 0;

        if (isOperator(root, op)) {
            QueryNode node = root.getLeft();
            
            while (isOperator(node, op)) {
                i++;
            
                // The counter is not reset between the two spines, so a chain two deep on each
                // side counts 4 in total.
                if (i > chainLength) {
			logger.debug("left chain long: " + i + " > " + chainLength);
                    return true;
                }

                node = node.getLeft();
            }
    
            node = root.getRight();
                
            while (isOperator(node, op)) {
                i++;
                
                if (i > chainLength) {
			logger.debug("right chain long: " + i + " > " + chainLength);
                    return true;
                }

                node = node.getRight();
            }
        }
        
        // Check children.
        if (hasLongChains(root.getLeft(), op)) {
            return true;
        }
        
        if (hasLongChains(root.getRight(), op)) {
            return true;
        }
            
        return false;
    }
    
    /**
     * Applies one post-order pass of AND-over-OR distribution and returns whether any node
     * anywhere changed. Children are handled first, so a rewritten child can expose a new pattern
     * at its parent in the same pass. Every AND node is assumed to have two children, because
     * getValue is called on both without a null check.
     */
    protected boolean normalized(QueryNode node) {
        boolean optimized = false;

        if (node != null) {
            optimized |= normalized(node.getLeft());
            optimized |= normalized(node.getRight());

            // Distribute: ((A Or B) and C) to ((A and C) Or (B and C))

            if ( (node.getValue() instanceof Operator) && (((Operator)node.getValue()).value() == Operator.OP_AND) ) {
                // For example, (A OR B) AND C becomes (A AND C) OR (B AND C). The node is
                // rewritten in place with set, so references held by its parent stay valid.
                QueryNode left = node.getLeft();

                if ( (left.getValue() instanceof Operator) && (((Operator)left.getValue()).value() == Operator.OP_OR) ) {
                    QueryNode a = left.getLeft();
                    QueryNode b = left.getRight();
                    QueryNode c = node.getRight();
                    left = new QueryNode(a, c, new Operator(Operator.OP_AND));
                    QueryNode right = new QueryNode(b, c, new Operator(Operator.OP_AND));

                    node.set(left, right, new Operator(Operator.OP_OR));

                    optimized = true;
                }
            }

            // The operator is tested again because the first rewrite may have turned this node
            // into an OR; in that case the right-hand rule waits for a later pass. For example, A
            // AND (B OR C) becomes (A AND B) OR (A AND C).
            if ( (node.getValue() instanceof Operator) && (((Operator)node.getValue()).value() == Operator.OP_AND) ) {
                // Distribute: (A and (B Or C)) to ((A and B) Or (A and C))

                QueryNode right = node.getRight();

                if ( (right.getValue() instanceof Operator) && (((Operator)right.getValue()).value() == Operator.OP_OR) ) {
                    QueryNode a = node.getLeft();
                    QueryNode b = right.getLeft();
                    QueryNode c = right.getRight();
                    QueryNode left = new QueryNode(a, b, new Operator(Operator.OP_AND));
                    right = new QueryNode(a, c, new Operator(Operator.OP_AND));

                    node.set(left, right, new Operator(Operator.OP_OR));

                    optimized = true;
                }
            }
        }
        
        return optimized;
    }

    /**
    * Normalizes the tree rooted at node, unless it contains chains that are too long.
    **/    
    protected boolean normalize(QueryNode node) {
	logger.debug("chain length " + chainLength);

        // A chain length of -1 turns normalization off entirely. Returning false tells the caller
        // that no UNION detection follows.
        if (chainLength == -1) { return false; }
        
        // Distribution repeats subtrees, so long AND or OR chains would multiply the tree's size.
        // Such trees are left as they are, and the query runs without UNION splitting.
        if (hasLongOrAndChains(node)) {
            logger.debug("hasLongChains");
            return false;
        }

        while (normalized(node)) ;
        
        return true;
    }
    
    /**
     * Collects the table of every Property node below node into tables, children first and without
     * duplicates. Names already in the list, such as the target table that callers place first,
     * keep their position.
     */
    protected void findAllTables(Vector tables, QueryNode node) {
        if (node != null) {
            findAllTables(tables, node.getLeft());
            findAllTables(tables, node.getRight());
            
            if (node.getValue() instanceof Property) {
                appendTables(tables, node);
            }
        }
    }
    
    /**
     * Only String elements take part; other objects in the Vector are passed over.
     */
    protected boolean stringInVector(String obj, Vector set) {
        int j = set.size();

        for (int i = 0; i < j; i++) {
            Object val = set.elementAt(i);
            
            if (val instanceof String) {
                if (val.equals(obj)) {
                    return true;
                }
            }
        }

        return false;
    }
    
    /**
     * Decides whether the two terms of an OR touch different sets of tables. Both lists start with
     * the target table, and appendTables never adds duplicates. Equal sizes, together with every
     * left name being found on the right, therefore means the sets are equal. For example,
     * {PersonEJB, AddressEJB} against {PersonEJB} differ in size and return true.
     */
    protected boolean usingDifferentTables(QueryNode leftTree, QueryNode rightTree) {
        Vector leftTables = new Vector();
        
        leftTables.addElement(targetObject + "EJB");
        findAllTables(leftTables, leftTree);
        
        Vector rightTables = new Vector();
        
        rightTables.addElement(targetObject + "EJB");
        findAllTables(rightTables, rightTree);
        
        int j = leftTables.size();

        if (j == rightTables.size()) {
            for (int i = 0; i < j; i++) {
                if (!stringInVector((String)leftTables.elementAt(i), rightTables)) {
                    return true;
                }
            }

            return false;
        }
        else {
            return true;
        }
    }
    
    /**
     * True for the comparison and text-match operators that relate a left operand to a right
     * value. OP_ISNULL and the logical operators are not in the list.
     */
    protected boolean isRelation(QueryNode node) {
        if ((node != null) && (node.getValue() instanceof Operator)) {
            switch (((Operator)node.getValue()).value()) {
            case Operator.OP_EQ:
            case Operator.OP_NE:
            case Operator.OP_LE:
            case Operator.OP_LT:
            case Operator.OP_GE:
            case Operator.OP_GT:
            case Operator.OP_CONTAINS:
            case Operator.OP_CONTAINSLEADING:
            case Operator.OP_STARTSWITH:
            case Operator.OP_ENDSWITH:
            case Operator.OP_IN:
            case Operator.OP_LIKE:
                return true;
            default:
                return false;
            }
        }
        else {
            return false;
        }
    }
    
    protected boolean isOperator(QueryNode node, int operator) {
        if ( (node != null) &&
                (node != null) &&
                (node.getValue() instanceof Operator) &&
                (((Operator)node.getValue()).value() == operator) ) {
            return true;
        }
        else {
            return false;
        }
    }
    
    protected boolean isIsNull(QueryNode node) {
        return isOperator(node, Operator.OP_ISNULL);
    }
    
    protected boolean isOr(QueryNode node) {
        return isOperator(node, Operator.OP_OR);
    }
    
    protected boolean isAnd(QueryNode node) {
        return isOperator(node, Operator.OP_AND);
    }
    
    protected boolean isUnion(QueryNode node) {
        return isOperator(node, Operator.OP_UNION);
    }
    
    /**
     * Returns the term just left of this OR by going down the right children of the left child
     * while they are OR or UNION nodes. For (A OR B) OR C at the root this yields B, and
     * findRightTerm yields C, so findUnions compares neighbouring terms.
     */
    protected QueryNode findLeftTerm(QueryNode orExpr) {
        QueryNode node = orExpr.getLeft();

        while (isOr(node) || isUnion(node)) {
            node = node.getRight();
        }
        
        return node;
    }
    
    protected QueryNode findRightTerm(QueryNode orExpr) {
        QueryNode node = orExpr.getRight();

        while (isOr(node) || isUnion(node)) {
            node = node.getLeft();
        }
        
        return node;
    }
    
    /**
     * Marks an OR as UNION when the terms on its two sides use different tables, then visits its
     * children. Recursion passes only through OR nodes. It therefore covers the top-level
     * disjunction that normalize produces and stops at the first non-OR node on each side.
     */
    protected void findUnions(QueryNode node) {
        if (isOr(node)) {
            QueryNode leftTerm = findLeftTerm(node);
            QueryNode rightTerm = findRightTerm(node);
            
            if (usingDifferentTables(leftTerm, rightTerm)) {
                node.setValue(new Operator(Operator.OP_UNION));
            }
            
            findUnions(node.getLeft());
            findUnions(node.getRight());
        }
    }
    
    protected boolean isGet(QueryNode node) {
        if ( (node != null) &&
                (node.getValue() instanceof Operator) &&
                (((Operator)node.getValue()).value() == Operator.OP_GET) ) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Records on each GET and UNION operator the tables its SELECT must join. tables[0] is the
     * list for the SELECT being collected, and previous[0] is the operator that opened it. Both
     * are one-element arrays so the recursive calls can replace them. Ordinary subtrees only add
     * Property tables to tables[0], so a GET must be reached before any of them.
     */
    protected void findTables(Vector[] tables, QueryNode node, QueryNode[] previous) {
        if (isGet(node)) {
            tables[0] = new Vector();
            tables[0].addElement(targetObject + "EJB");
            previous[0] = node;
            findTables(tables, node.getRight(), previous);
            
            // previous[0] may now be the last UNION found under the right subtree rather than this
            // GET, so the last collected list goes to the operator that opened the last SELECT.
            // For a GET with right child UNION(x, y), the GET receives the tables of x and the
            // UNION those of y.
            Operator op = (Operator)previous[0].getValue();

            op.setTables(tables[0]);
        }
        else if (isUnion(node)) {
            // The left side belongs to whichever operator opened the current SELECT. Its tables
            // are stored there before a fresh list is started for this UNION's right side.
            findTables(tables, node.getLeft(), previous);

            Operator op = (Operator)previous[0].getValue();

            op.setTables(tables[0]);
            tables[0] = new Vector();
            tables[0].addElement(targetObject + "EJB");
            previous[0] = node;
            findTables(tables, node.getRight(), previous);
        }
        else if (isOr(node)) {
            findTables(tables, node.getLeft(), previous);
            findTables(tables, node.getRight(), previous);
        }
        else {
            findAllTables(tables[0], node);
        }
    }
    
    /**
     * Fresh holder arrays are used; the results survive only in the Operator objects, through
     * setTables.
     */
    protected void getTables(QueryNode node) {
        findTables(new Vector[1], node, new QueryNode[1]);
    }
    
    /**
     * True if any node in the subtree is a UNION, however deep.
     */
    protected boolean hasUnions(QueryNode node) {
        if (node != null) {
            if (  (node.getValue() instanceof Operator) &&
                    (((Operator)node.getValue()).value() == Operator.OP_UNION) ) {
                return true;
            }
            else {
                return hasUnions(node.getLeft()) || hasUnions(node.getRight());
            }
        }
        else {
            return false;
        }
    }

    /**
     * Builds the select list from the GET's left value, which must be a String. Every
     * dot-separated prefix gets "EJB" appended, and the last part is kept as it is. "Person.name"
     * gives "PersonEJB.name"; "Person" with no dot gives "PersonEJB.id".
     */
    protected String generateTargetList (QueryNode node) {
        String str = (String)node.getValue();
        String targetList = "";
        int i, j = 0;

        while ((i = str.indexOf('.', j)) >= 0) {
            targetList += str.substring(j, i) + "EJB.";
            j = i + 1;
        }

        // Add the table id fields to the target list.
        targetList += str.substring(j);
        
        // j stays 0 only when no dot was found, meaning the value named a table alone, so its id
        // column is selected.
        if (j <= 0) {
            targetList += "EJB.id";
        };
        
        return targetList;
    }

    /**
    * Reads the column types of all EJB tables of the data source into fieldTypes,
    * keyed by lower-case "table.column".
    */
    public void findFieldTypes(String dataSource) throws Exception {
        if (dataSource == null) {
            throw new Exception(ServerTranslation.translate(130));
        }

        // A fresh map replaces the old one, so columns from a previously read data source do not
        // linger.
        fieldTypes = new Hashtable();
        Query.dataSource = dataSource;

        Connection con = null;

        try {
            InitialContext myContext = new InitialContext();
            DataSource ds = (DataSource) myContext.lookup(dataSource);
            con = ds.getConnection();

            DatabaseMetaData md = con.getMetaData();
            // The pattern "%EJB" asks for tables whose names end in EJB. Only entries of type
            // TABLE are kept, so views with matching names are left out.
            ResultSet rs = md.getTables(null, null, "%EJB", null);
            Vector tables = new Vector();

            while (rs.next()) {
                String table = rs.getString("TABLE_NAME");
                String type = rs.getString("TABLE_TYPE");

                if ((type != null) && type.equals("TABLE")) {
                    tables.addElement(table);
                }
            }

            rs = md.getColumns(null, null, "%EJB", "%");

            while (rs.next()) {
                String tableName = rs.getString("TABLE_NAME");

                // Columns are stored only for the tables kept above. Keys and type names are
                // lower-cased, for example "personejb.birth" mapped to "date", and lookups
                // elsewhere lower-case their key the same way.
                if (tables.contains(tableName)) {
                    tableName = tableName.toLowerCase();
                    String columnName = rs.getString("COLUMN_NAME").toLowerCase();
                    String typeName = rs.getString("TYPE_NAME").toLowerCase();

                    fieldTypes.put(tableName + "." + columnName, typeName);
                }
            }
        }
        finally {
            if (con != null) {
                con.close();
            }
        }
    }

    /**
     * Rewrites "year-month" without leading zeros by parsing both sides as integers, so "2004-03"
     * gives "2004-3". A part that is not a number becomes 0, so "2004-03-05" gives "2004-0",
     * because "03-05" fails to parse. A string without a dash is returned unchanged.
     */
    protected static String removeLeadingZerosFromPartialDate(String date) {
        int year = 0;
        int month = 0;
        int i = date.indexOf("-");

        if (i >= 0) {
            try {
                year = Integer.parseInt(date.substring(0, i));
            }
            catch (NumberFormatException e) {
                year = 0;
            }

            try {
                month = Integer.parseInt(date.substring(i + 1));
            }
            catch (NumberFormatException e) {
                month = 0;
            }

            return "" + year + "-" + month;
        }
        else {
            return date;
        }
    }

    /**
    * Rewrites comparisons against date fields so that years and year-month
    * values can be compared, and rejects text operators on date fields.
    */
    protected void adjustDate(QueryNode node) throws Exception {
        if (node == null) {
            return;
        }

        if (!(node.getValue() instanceof Operator)) {
            return;
        }

        // adjustDate runs on every node that traverse visits, including nodes rendered twice.
        // After a rewrite the left value is a ShortDateField rather than a Property, so a second
        // visit changes nothing.
        int op = ((Operator)node.getValue()).value();

        switch (op) {
        case Operator.OP_EQ:
        case Operator.OP_NE:
        case Operator.OP_LE:
        case Operator.OP_LT:
        case Operator.OP_GE:
        case Operator.OP_GT: {
                QueryNode left = node.getLeft();
                QueryNode right = node.getRight();

                // Only comparisons with a Property on the left are examined; both children are
                // assumed present.
                if (left.getValue() instanceof Property) {
                    String field = getTableName(left) + "." + getFieldName(left);
                    String type = (String)fieldTypes.get(field.toLowerCase());

                    // Every compared Property must exist in the column metadata read by
                    // findFieldTypes; an unknown field stops generation.
                    if (type == null) {
                        Object[] params = { field };
                        throw new Exception(ServerTranslation.translate(131, params));
                    }

                    if (type.equals("date")) {
                        String date = null;

                        // An Integer is taken as a year and must lie between 1 and 9999. The field
                        // is then compared by its year, so Person.birth = 1970 becomes
                        // EXTRACT(YEAR FROM PersonEJB.birth) = '1970' once traverse quotes the
                        // right value.
                        if (right.getValue() instanceof Integer) {
                            int value = ((Integer)right.getValue()).intValue();

                            if ((value < 1) || (value > 9999)) {
                                String msg = ServerTranslation.translate(132) + ": ";
                                msg = msg + left.getValue().toString();
                                msg = msg + " " + node.getValue().toString() + " ";
                                msg = msg + right.getValue().toString();
                                throw new Exception(msg);
                            }

                            date = "EXTRACT(YEAR FROM " + field + ")";
                        }
                        else if (right.getValue() instanceof String) {
                            if (isYearString((String)right.getValue())) {
                                date = "EXTRACT(YEAR FROM " + field + ")";
                            }
                            else {
                                // A String that is neither a year nor a year-month value cannot be
                                // compared with a date field this way, so the whole comparison is
                                // quoted in the error.
                                if (!isYearMonthString((String)right.getValue())) {
                                    String msg = ServerTranslation.translate(132) + ": ";
                                    msg = msg + left.getValue().toString();
                                    msg = msg + " " + node.getValue().toString() + " ";
                                    msg = msg + "'" + right.getValue().toString() + "'";
                                    throw new Exception(msg);
                                }

                                String year = "EXTRACT(YEAR FROM " + field + ")";
                                String month = "EXTRACT(MONTH FROM " + field + ")";
                                // EXTRACT returns numbers, so the concatenation has no leading
                                // zeros: a date in March 2004 yields "2004-3". The right value has
                                // '/' and '.' turned into '-', so "2004/3" and "2004.3" are
                                // compared in the same form.
                                date = "CONCAT( " + year + ", \"-\", " + month + " )";

                                String value = (String)right.getValue();
                                value = value.replace('/', '-');
                                value = value.replace('.', '-');
                                right.setValue(value);
                            }
                        }

                        // date stays null when the right value is of another type, such as a
                        // calendar, and the comparison then uses the full field.
                        if (date != null) {
                            // The Property node now carries the SQL expression itself, which
                            // traverse writes out unchanged through the ShortDateField branch.
                            left.setValue(new ShortDateField(date));
                        }
                    }
                }

                break;
            }
        case Operator.OP_CONTAINS:
        case Operator.OP_CONTAINSLEADING:
        case Operator.OP_STARTSWITH:
        case Operator.OP_ENDSWITH:
        case Operator.OP_LIKE: {
                QueryNode left = node.getLeft();
                QueryNode right = node.getRight();

                if (left.getValue() instanceof Property) {
                    String field = getTableName(left) + "." + getFieldName(left);
                    String type = (String)fieldTypes.get(field.toLowerCase());

                    if (type == null) {
                        Object[] params = { field };
                        throw new Exception(ServerTranslation.translate(131, params));
                    }

                    // Text matching on a date column is refused outright.
                    if (type.equals("date")) {
                        Object[] params = { node.getValue().toString(),
                                ((Property)left.getValue()).fieldName };
                        throw new Exception(ServerTranslation.translate(137, params));
                    }

                    // A calendar value becomes an unpadded "year-month-day" string, with
                    // Calendar's zero-based month raised by one, so 5 March 2004 gives "2004-3-5".
                    // The break skips the String check below, since the value is now a String.
                    if (right.getValue() instanceof GregorianCalendar) {
                        GregorianCalendar c = (GregorianCalendar)right.getValue();
                        String val = "";

                        val = val + c.get(Calendar.YEAR);
                        val = val + "-";
                        val = val + (c.get(Calendar.MONTH) + 1);
                        val = val + "-";
                        val = val + c.get(Calendar.DAY_OF_MONTH);
                        right.setValue(val);
                        break;
                    }

                    // Any other non-String right value, such as an Integer, is rejected for text
                    // operators on a Property.
                    if (!(right.getValue() instanceof String)) {
                        Object[] params = { node.getValue().toString(),
                                ((Property)left.getValue()).fieldName };
                        throw new Exception(ServerTranslation.translate(136, params));
                    }
                }

                break;
            }
        default:
            return;
        }
    }

    /**
     * Returns "table.field" unchanged unless the column type is date, time or datetime; those
     * three are wrapped in IFNULL(field,0), so a null in such a column is treated as 0. For
     * example, PersonEJB.birth of type date gives "IFNULL(PersonEJB.birth,0)". An unknown column
     * throws.
     */
    protected String nonNullField(String tableName, String fieldName) throws Exception {
        String field = tableName + "." + fieldName;
        String type = (String)fieldTypes.get(field.toLowerCase());

        if (type == null) {
            Object[] params = { field };
            throw new Exception(ServerTranslation.translate(131, params));
        }

        if (!type.equals("date") && !type.equals("time") && !type.equals("datetime")) {
            return field;
        }

        return "IFNULL(" + field + ",0)";
    }

    /**
     * Splits one ORDER BY item such as "Person.birth DESC" into table "PersonEJB", field "birth"
     * and suffix " DESC". It passes table and field through nonNullField and re-attaches the
     * suffix, giving "IFNULL(PersonEJB.birth,0) DESC". The field name is used as written, not
     * mapped through getFieldName.
     */
    protected String nonNullAdjusted(String expr) throws Exception {
        int i = expr.indexOf('.');

        // An item without a dot names no table, so it is rejected.
        if (i < 0) {
            Object[] params = { expr };
            throw new Exception(ServerTranslation.translate(138, params));
        }

        String tableName = expr.substring(0, i) + "EJB";
        int j = expr.indexOf(' ', i + 1);
        String fieldName = (j >= 0) ? expr.substring(i + 1, j) : expr.substring(i + 1);

        fieldName = nonNullField(tableName, fieldName);

        if (j >= 0) {
            return fieldName + expr.substring(j);
        }
        else {
            return fieldName;
        }
    }

    /**
     * Rebuilds an ORDER BY list item by item. An optional leading "ORDER BY " is removed, the rest
     * is split on commas, each item is trimmed and sent through nonNullAdjusted, and the results
     * are joined with " , ". With a text-typed name column, "Person.name, Person.birth DESC" gives
     * " ORDER BY PersonEJB.name , IFNULL(PersonEJB.birth,0) DESC". A null list gives "". An empty
     * list reaches nonNullAdjusted without a dot and throws.
     */
    protected String getOrderClause(String orderList) throws Exception {
        if (orderList == null) {
            return "";
        }

        int k = "ORDER BY ".length();

        if (orderList.startsWith("ORDER BY ")) {
            orderList = orderList.substring(k);
        }

        StringBuffer result = new StringBuffer();

        result.append(" ORDER BY ");
        // k marks where the items start, so a separator is written only once at least one item is
        // present.
        k = result.length();

        int i, j = 0;

        while ((i = orderList.indexOf(',', j)) >= 0) {
            String orderExpr = orderList.substring(j, i).trim();

            if (result.length() > k) {
                result.append(" , ");
            }

            result.append(nonNullAdjusted(orderExpr));
            j = i + 1;
        }

        String orderExpr = orderList.substring(j).trim();

        if (result.length() > k) {
            result.append(" , ");
        }

        result.append(nonNullAdjusted(orderExpr));

        return result.toString();
    }

    /**
     * The order list is stored on the GET operator; getOrderClause(String) turns a null list into
     * an empty string.
     */
    protected String getOrderClause(QueryNode node) throws Exception {
        Operator op = (Operator)node.getValue();
        String orderList = op.getOrderList();

        return getOrderClause(orderList);
    }

    /**
     * Strings of three or fewer characters count as short, and such words in CONTAINS or
     * CONTAINSLEADING bypass MATCH. Non-String values are never short.
     */
    protected boolean isShortWord(QueryNode node) {
        if (node.getValue() instanceof String) {
            String str = (String)node.getValue();

            return str.length() <= 3;
        }

        return false;
    }

    /**
    * Tells whether the string is enclosed in double quotes, ignoring doubled
    * (escaped) quotes. Throws if only one end is quoted.
    */
    protected boolean isDoubleQuotedString(String str) throws Exception {
        // Scans from each end, skipping pairs of double quotes as escaped quotes, to find a lone
        // quote at the start and at the end. "abc" in quotes gives true. ""abc"" with doubled
        // quotes at both ends gives false. A value quoted only at the start throws. A lone quote
        // character throws, since the start scan needs two characters while the end scan finds it
        // at index 0. The empty string gives false.
        int j = str.length();
        int i = 0;
        boolean startsWithQuote = false;

        while ((i < j - 1) && (str.charAt(i) == '"')) {
            if (str.charAt(i + 1) != '"') {
                startsWithQuote = true;
                break;
            }

            i += 2;
        }

        boolean endsWithQuote = false;

        i = j - 1;

        while ((i >= 0) && (str.charAt(i) == '"')) {
            if ((i == 0) || (str.charAt(i - 1) != '"')) {
                endsWithQuote = true;
                break;
            }

            i -= 2;
        }

        if (startsWithQuote) {
            if (endsWithQuote) {
                return true;
            }

            Object[] params = { str };
            throw new Exception(ServerTranslation.translate(139, params));
        }

        if (endsWithQuote) {
            Object[] params = { str };
            throw new Exception(ServerTranslation.translate(139, params));
        }

        return false;
    }

    /**
     * True when some apostrophe is not immediately followed by another, that is, when it is not an
     * escaped pair. "it's" gives true. "it''s" gives false, because i is moved past the doubled
     * pair. A trailing apostrophe gives true.
     */
    protected boolean containsSingularSimpleQuotes(String str) {
        int j = str.length();

        for (int i = 0; i < j; i++) {
            i = str.indexOf('\'', i);

            if (i < 0) {
                break;
            }

            i++;

            if (i >= j) {
                return true;
            }

            if (str.charAt(i) != '\'') {
                return true;
            }
        }

        return false;
    }

    /**
     * Only the space character counts; tabs and line breaks do not.
     */
    protected boolean hasWhitespaces(String str) {
        int j = str.length();

        for (int i = 0; i < j; i++) {
            char c = str.charAt(i);

            if (c == ' ') {
                return true;
            }
        }

        return false;
    }

    protected boolean endsInWildCard(String str) {
        return str.endsWith("*");
    }

    /**
    * Escapes a value for use inside an SQL string literal enclosed in the given
    * quote character. Doubled quotes are kept as they are; single ones are doubled.
    */
    public static String escapeLiteral(String str, char quote) {
        // Backslashes are doubled because MySQL by default reads a backslash in a string literal
        // as an escape. A lone quote is doubled, while a quote already followed by its twin is
        // written once as a pair and the twin is skipped. With quote ', "it's" becomes "it''s" and
        // "it''s" stays "it''s". All other characters, including the other kind of quote, pass
        // through.
        int j = str.length();
        StringBuffer result = new StringBuffer(j);

        for (int i = 0; i < j; i++) {
            char c = str.charAt(i);

            if (c == '\\') {
                result.append("\\\\");
            }
            else if (c == quote) {
                result.append(quote).append(quote);

                if ((i + 1 < j) && (str.charAt(i + 1) == quote)) {
                    i++;
                }
            }
            else {
                result.append(c);
            }
        }

        return result.toString();
    }

    /**
    * Renders the node as the content of a single-quoted SQL string literal.
    */
    private void traverseLiteralContent(QueryNode node) throws Exception {
        int start = buffer.length();

        // Rendering with isRight false writes a String value bare, without surrounding quotes, so
        // only the escaping below applies. For example, the value O'Hara in STARTSWITH becomes
        // LIKE 'O''Hara%'.
        traverse(node, false);

        String val = buffer.substring(start);

        buffer.setLength(start);
        buffer.append(escapeLiteral(val, '\''));
    }

    /**
     * Any character that is not a letter or digit counts, including spaces and '*'. Non-String
     * values count as having none.
     */
    protected static boolean stringHasSpecialChars(QueryNode node) {
        if (node.getValue() instanceof String) {
            String str = (String)node.getValue();
            int j = str.length();

            for (int i = 0; i < j; i++) {
                if (!Character.isLetterOrDigit(str.charAt(i))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Wraps a String in double quotes when it ends in '*' or contains a space and is not already
     * double-quoted. isDoubleQuotedString throws for a value quoted at one end only. Other value
     * types are returned untouched.
     */
    public QueryNode addQuotes(QueryNode node) throws Exception {
        if (node.getValue() instanceof String) {
            String val = node.getValue().toString();

            if (!isDoubleQuotedString(val) && (endsInWildCard(val) || hasWhitespaces(val))) {
                node.setValue("\"" + val + "\"");
            }
        }

        return node;
    }

    /**
     * Appends '*' only once. In MySQL boolean-mode full-text search this matches words beginning
     * with the given text, so "data" becomes "data*".
     */
    protected static void addWildCard(QueryNode node) {
        if (node.getValue() instanceof String) {
            String str = (String)node.getValue();

            if (!str.endsWith("*")) {
                str = str + '*';
                node.setValue(str);
            }
        }
    }

    /**
     * False for any character above 127 and for non-String values, so Integer and calendar
     * operands take the non-ASCII paths in the CONTAINS branches.
     */
    protected static boolean isASCIIString(QueryNode node) {
        if (node.getValue() instanceof String) {
            String str = (String)node.getValue();
            int j = str.length();

            for (int i = 0; i < j; i++) {
                if (str.charAt(i) > 127) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Renders the node bare (isRight false), takes the text back out of the buffer, and checks it
     * against stopWords by exact, case-sensitive comparison. A quoted phrase has its doubled
     * apostrophes collapsed and is split on spaces, apostrophes and double quotes; one stop word
     * in it is enough. A value with unbalanced quotes is checked as a whole.
     */
    protected boolean isStopWord(QueryNode node) throws Exception {
        // Render the node, then take it back out of the buffer.
        int i = buffer.length();

        traverse(node, false);

        String val = buffer.substring(i);

        buffer.setLength(i);

        boolean quoted = false;

        try {
            quoted = isDoubleQuotedString(val);
        }
        catch (Exception e) {
            quoted = false;
        }

        if (quoted) {
            // replaceAll works left to right without overlap, so it is repeated until no pair
            // remains: four apostrophes become two and then one.
            while (val.indexOf("''") >= 0) {
                val = val.replaceAll("''", "'");
            }

            StringTokenizer tokens = new StringTokenizer(val, " '\"");

            while (tokens.hasMoreTokens()) {
                String token = tokens.nextToken();

                if ((stopWords != null) && stopWords.contains(token)) {
                    return true;
                }
            }

            return false;
        }

        if (stopWords.contains(val)) {
            return true;
        }

        return false;
    }

    /**
     * Set by the GET branch and reused by every UNION branch, so all SELECTs of a union return the
     * same columns.
     */
    protected String targetList = null;
    
    PMFieldMapper mapper;
    
    /**
     * Appends the SQL for node to buffer. isRight marks a value operand: String and Integer values
     * are quoted only when it is true, while left operands are written bare. Operator nodes
     * dispatch on their code, and a null node adds nothing.
     */
    protected void traverse(QueryNode node, boolean isRight) throws Exception {
        if (node != null) {
		// Date rewriting happens in place before each node is rendered, so the branches below see
		// ShortDateField values or normalized right values.
		adjustDate(node);			

            if (node.getValue() instanceof Operator) {
                switch (((Operator)node.getValue()).value()) {
                
                case Operator.OP_GET:

                    // Normalization and UNION marking change the right subtree in place, and
                    // without normalization no OR is turned into a UNION. getTables runs in both
                    // cases, so the GET operator always gets a table list for the joins.
                    boolean normalized = normalize(node.getRight());
                    boolean existUnions = false;

                    if (normalized) {
                        findUnions(node.getRight());
                        existUnions = hasUnions(node.getRight());
                    }

                    getTables(node);

                    // With unions the statement has the form (SELECT ...) UNION (SELECT ...); the
                    // OP_UNION branch writes the inner ") UNION (" separators.
                    buffer.append(existUnions ? "(" : "");

                    Vector tables = ((Operator)node.getValue()).getTables();
                    // The GET operator holds the tables of the first SELECT only; the tables of
                    // each later SELECT are on its UNION operator.
                    String joinClauses = generateJoins(tables);

                    // targetList is stored before the condition is traversed, so UNION branches
                    // met during traversal can reuse it.
                    targetList = generateTargetList(node.getLeft());

                    buffer.append("SELECT DISTINCT ");
                    buffer.append(targetList);

                    buffer.append(" FROM " + targetObject + "EJB ");
                    buffer.append(joinClauses);
                    buffer.append(" WHERE ");

                    // i marks the start of the condition, so an empty WHERE can be detected
                    // afterwards.
                    int i = buffer.length();

                    traverse(node.getRight(), true);

                    // Nothing was written for the condition, so " WHERE " is cut off together with
                    // one more character. With no join clauses that character is the space left
                    // after the table name, giving "FROM PersonEJB".
                    if (buffer.length() == i) {
                        buffer.setLength(i - " WHERE ".length() - 1);
                    }
                    else {
                        buffer.append(existUnions ? ")" : "");
                    }
                    
                    // The ORDER BY and the semicolon follow the last parenthesis, so with unions
                    // they apply to the union as a whole.
                    buffer.append(getOrderClause(node));

                    buffer.append(";");

                    break;
                case Operator.OP_AND: {
                        QueryNode left = node.getLeft();
                        QueryNode right = node.getRight();

                        // OR children are parenthesized because AND binds tighter than OR in SQL.
                        // Without the parentheses, A AND (B OR C) would be read as (A AND B) OR C.
                        if (isOr(left)) { buffer.append("( "); }

                        traverse(left, false);

                        if (isOr(left)) { buffer.append(" )"); }

                        buffer.append(" AND ");

                        if (isOr(right)) { buffer.append("( "); }

                        traverse(right, true);

                        if (isOr(right)) { buffer.append(" )"); }
                    }

                    break;
                // No parentheses here: an enclosing AND adds them, and at the top of a WHERE
                // clause none are needed.
                case Operator.OP_OR:
                    traverse(node.getLeft(), false);
                    buffer.append(" OR ");
                    traverse(node.getRight(), true);
                    break;
                case Operator.OP_XOR: {
                        Object[] params = { "MySQL" };
                        throw new Exception(ServerTranslation.translate(142, params));
                        
                    }
                case Operator.OP_NOT:
                    // NOT ( A ) -> ( B IS NULL ) OR NOT ( A )
                    if (isRelation(node.getLeft()) &&
                            !isIsNull(node.getLeft()) &&
                            (node.getLeft().getLeft().getValue() instanceof Property)) {
                        // In SQL, NOT (x = v) is unknown rather than true when x is NULL, so those
                        // rows would be dropped; testing the property for IS NULL first keeps
                        // them. The left operand is rendered twice, and adjustDate changes nothing
                        // on the second visit.
                        buffer.append("((");
                        traverse(node.getLeft().getLeft(), false);
                        buffer.append(" IS NULL) OR NOT (");
                        traverse(node.getLeft(), false);
                        buffer.append("))");
                    }
                    else {
                        // Other operands, such as AND, OR or IS NULL, are negated without the null
                        // test.
                        buffer.append(" NOT (");
                        traverse(node.getLeft(), false);
                        buffer.append(")");
                    }
                    
                    break;
                // The right operand of each comparison is rendered with isRight true, so strings,
                // integers and calendar values become quoted literals, for example PersonEJB.age >
                // '30'.
                case Operator.OP_EQ:
                    traverse(node.getLeft(), false);
                    buffer.append(" = ");
                    traverse(node.getRight(), true);
                    break;
                case Operator.OP_NE:
                    traverse(node.getLeft(), false);
                    buffer.append(" != ");
                    traverse(node.getRight(), true);
                    break;
                case Operator.OP_LE:
                    traverse(node.getLeft(), false);
                    buffer.append(" <= ");
                    traverse(node.getRight(), true);
                    break;
                case Operator.OP_LT:
                    traverse(node.getLeft(), false);
                    buffer.append(" < ");
                    traverse(node.getRight(), true);
                    break;
                case Operator.OP_GE:
                    traverse(node.getLeft(), false);
                    buffer.append(" >= ");
                    traverse(node.getRight(), true);
                    break;
                case Operator.OP_GT:
                    traverse(node.getLeft(), false);
                    buffer.append(" > ");
                    traverse(node.getRight(), true);
                    break;
                case Operator.OP_CONTAINS: {
                        // Use FULL TEXT support if available.
                        QueryNode left = node.getLeft();
                        QueryNode right = node.getRight();
                        
                        // Reject stop words early.
                        if(isStopWord(right))
                        {
                            throw new Exception("Fulltext search cannot use stopword '" 
                                + right.getValue() + "'");
                        }
                        
                        // isASCII is computed once and decides both whether MATCH may be used and
                        // which LIKE form the fallback writes.
                        boolean isASCII = isASCIIString(right);
                        
                        if (left.getValue() instanceof Property) {
                            String name = getTableName(left) + "." + getFieldName(left);
                            
                            // MATCH ... AGAINST is used only when the column is listed in
                            // Index.config, the word is longer than three characters, and the
                            // value is plain ASCII. traverse quotes the right operand, and a
                            // double-quoted value keeps its double quotes inside the single-quoted
                            // literal, which boolean mode treats as a phrase.
                            if ( (indices.indexOf(name) >= 0) && !isShortWord(right) && isASCII ) {
                                ((Property)left.getValue()).nonNull = false;

                                buffer.append("(MATCH( ");
                                traverse(node.getLeft(), false);
                                buffer.append(" ) AGAINST( ");
                                traverse(node.getRight(), true);
                                buffer.append(" IN BOOLEAN MODE))");
                                break;
                            }
                        }				

                        // Fallback: field and value are rendered separately and each is taken back
                        // out of the buffer, so they can be combined into LIKE patterns. The value
                        // is rendered with isRight false and is therefore bare text.
                        i = buffer.length();

                        traverse(left, false);

                        String field = buffer.substring(i);
                        buffer.setLength(i);
                        traverse(right, false);

                        String val = buffer.substring(i);
                        buffer.setLength(i);
                        boolean quoted = false;

                        try {
                            quoted = isDoubleQuotedString(val);
                        }
                        catch (Exception e) {
                            quoted = false;
                            Object[] param = { val };
                            
                            // A value quoted at one end only is reported with the same message
                            // isDoubleQuotedString uses, so the failure is not swallowed.
                            throw new Exception(ServerTranslation.translate(139, param));
                        }

                        // Remove quotes around phrase.
                        if (quoted) {
                            // For example, the phrase red car in double quotes becomes red car and
                            // is searched as one substring.
                            val = val.substring(1, val.length() - 1);
                        }
                        else if (hasWhitespaces(val)) {
                            // Several unquoted words are rejected; only a quoted phrase may
                            // contain spaces.
                            Object[] param = { val };
                            throw new Exception(
                                    ServerTranslation.translate(143, param));
                        }

                        // ASCII text gives a single pattern, so a name containing "ann" becomes
                        // PersonEJB.name LIKE '%ann%'.
                        if (isASCII) {
                            buffer.append(field + " LIKE '%" + escapeLiteral(val, '\'') + "%'");
                            break;
                        }
                        else {
                            String valLower = val.toLowerCase();
                            String valUpper = val.toUpperCase();

                            // A value equal to both its lower- and upper-case forms, such as
                            // digits or letters without case, needs one pattern. Otherwise the
                            // all-lower and all-upper forms are both tried, so "Äb" gives LIKE
                            // '%äb%' OR LIKE '%ÄB%'.
                            if (val.equals(valLower) && val.equals(valUpper)) {
                                buffer.append(field + " LIKE '%" + escapeLiteral(val, '\'') + "%'");
                                break;
                            }
                            else
                            {
                                buffer.append("(" + field + " LIKE '%" + escapeLiteral(val.toLowerCase(), '\'') + "%' OR ");
                                buffer.append(field + " LIKE '%" + escapeLiteral(val.toUpperCase(), '\'') + "%')");
                                break;
                            }
                        }
                    }
                    
                case Operator.OP_CONTAINSLEADING:
                    
                    // Use FULL TEXT support if available in field.
                    QueryNode left = node.getLeft();
                    QueryNode right = node.getRight();
                    // Uses the same ASCII test as CONTAINS; this branch has no stop-word check.
                    boolean isASCII = isASCIIString(right);

                    if (left.getValue() instanceof Property) {
                        String name = getTableName(left) + "." + getFieldName(left);
                        
                        if ( (indices.indexOf(name) >= 0) && !isShortWord(right) && isASCII ) {
                            // Boolean-mode operators such as '+', '-', '"' or '*' in the value
                            // would alter the search, so any character other than letters and
                            // digits is refused before the wildcard is added.
                            if (stringHasSpecialChars(right)) {
                                throw new Exception(ServerTranslation.translate(144));
                            }

                            buffer.append("(MATCH( ");
                            ((Property)left.getValue()).nonNull = false;
                            traverse(left, false);
                            buffer.append(" ) AGAINST( ");
                            // addWildCard changes the tree node in place; rendering the node again
                            // would not add a second '*'.
                            addWildCard(right);
                            traverse(right, true);
                            buffer.append(" IN BOOLEAN MODE))");
                            break;
                        }
                    }										

                    // The same restriction holds for the LOCATE fallback, so the quoted value
                    // needs no escaping there.
                    if (stringHasSpecialChars(right)) {
                        throw new Exception(ServerTranslation.translate(144));
                    }

                    i = buffer.length();

                    traverse(left, false);

                    String field = buffer.substring(i);
                    buffer.setLength(i);
                    // Unlike in CONTAINS, the value is rendered with isRight true, so val already
                    // includes its single quotes, for example 'dat'.
                    traverse(right, true);

                    String val = buffer.substring(i);
                    buffer.setLength(i);

                    if (isASCII) {
                        // The value starts the field when LOCATE finds it at position 1, and
                        // starts a later word when the value preceded by a space is found after
                        // position 1: ((LOCATE('dat',PersonEJB.name)=1) OR (LOCATE(CONCAT('
                        // ','dat'),PersonEJB.name)>1)).
                        buffer.append("((LOCATE(" + val + "," + field + ")=1) OR ");
                        buffer.append("(LOCATE(CONCAT(' '," + val + ")," + field + ")>1))");
                        break;
                    }
                    else {
                        // Lower- and upper-casing the quoted literal leaves the quotes intact, so
                        // both spellings are tested with the same two position rules.
                        String lowercaseVal = val.toLowerCase();
                        String uppercaseVal = val.toUpperCase();

                        buffer.append("( ");
                        buffer.append("(LOCATE(" + lowercaseVal + "," + field + ")=1) OR ");
                        buffer.append("(LOCATE(CONCAT(' '," + lowercaseVal + ")," + field + ")>1) OR ");
                        buffer.append("(LOCATE(" + uppercaseVal + "," + field + ")=1) OR ");
                        buffer.append("(LOCATE(CONCAT(' '," + uppercaseVal + ")," + field + ")>1) ");
                        buffer.append(")");

                        break;
                    }

                // NEAR, FINDS and XOR have no MySQL translation here; each stops generation with a
                // translated message that names the database.
                case Operator.OP_NEAR: {
                        Object[] param = { "MySQL" };
                        throw new Exception(ServerTranslation.translate(145, param));
                    }
                case Operator.OP_FINDS: {
                        Object[] para = { "MySQL" };
                        throw new Exception(ServerTranslation.translate(147, para));
                    }
                // STARTSWITH writes the escaped value inside the literal and appends '%'; ENDSWITH
                // puts the '%' in front. A '%' or '_' typed in the value keeps its LIKE meaning.
                case Operator.OP_STARTSWITH:
                    traverse(node.getLeft(), false);
                    buffer.append(" LIKE '");
                    traverseLiteralContent(node.getRight());
                    buffer.append("%' ");
                    break;
                case Operator.OP_ENDSWITH:
                    traverse(node.getLeft(), false);
                    buffer.append(" LIKE '%");
                    traverseLiteralContent(node.getRight());
                    buffer.append("'");
                    break;
                case Operator.OP_IN:
                    // The right operand is rendered with isRight false, so a String there is
                    // written after IN exactly as it stands.
                    traverse(node.getLeft(), false);
                    buffer.append(" IN ");
                    traverse(node.getRight(), false);
                    break;
                    
                // The left side is written first and may itself close earlier SELECTs. This UNION
                // then opens the next SELECT with the shared targetList and with joins built from
                // the tables findTables stored on this operator.
                case Operator.OP_UNION:
                    traverse(node.getLeft(), false);

                    tables = ((Operator)node.getValue()).getTables();
                    joinClauses = generateJoins(tables);

                    buffer.append(") UNION (");
                    buffer.append("SELECT DISTINCT ");
                    buffer.append(targetList);

                    buffer.append(" FROM " + targetObject + "EJB ");
                    buffer.append(joinClauses);
                    buffer.append(" WHERE ");

                    traverse(node.getRight(), true);
                    break;

                // The value is escaped as a literal but otherwise used as the pattern itself, so
                // '%' and '_' in it act as wildcards.
                case Operator.OP_LIKE:
                    QueryNode left2 = node.getLeft();
                    QueryNode right2 = node.getRight();

                    traverse(node.getLeft(), false);
                    buffer.append(" LIKE '");
                    traverseLiteralContent(node.getRight());
                    buffer.append("'");
                    
                    break;

                // Generate an IS NULL test.
                case Operator.OP_ISNULL: {
                        // IS NULL uses only the left operand; any right child is ignored.
                        traverse(node.getLeft(), false);
                        buffer.append(" IS NULL");
                    }
                    break;
                
                // Any operator code not handled above stops generation with a translated error.
                default:
                    throw new Exception(ServerTranslation.translate(149));
                }

            }
            else if (node.getValue() instanceof Property) {
                
                // A Property becomes "TableEJB.column", with the column name mapped through
                // PMFieldMapper.
                String tableName = getTableName(node);
                String fieldName = getFieldName(node);
                
                buffer.append(tableName + "." + fieldName);
            }
            else if (node.getValue() instanceof String) { // Just a String, treat is as such...
                // A right-side String is quoted according to its content. A double-quoted value
                // goes inside single quotes with apostrophes escaped and keeps its own double
                // quotes. A value with a lone apostrophe goes inside double quotes with double
                // quotes escaped, so it's becomes "it's". Anything else goes inside single quotes.
                // A value quoted at one end only makes isDoubleQuotedString throw.
                if (isRight) {
                    String str = (String)node.getValue();

                    if (isDoubleQuotedString(str)) {
                        buffer.append("'" + escapeLiteral(str, '\'') + "'");
                    }
                    else if (containsSingularSimpleQuotes(str)) {
                        buffer.append('"' + escapeLiteral(str, '"') + '"');
                    }
                    else {
                        buffer.append("'" + escapeLiteral(str, '\'') + "'");
                    }
                }
                else {
                    // A left-side String is written verbatim.
                    buffer.append((String)node.getValue());
                }
            }
            else if (node.getValue() instanceof Integer) {
                // Right-side integers are quoted, as in PersonEJB.age = '30'; MySQL converts the
                // string when comparing it with a numeric column.
                if (isRight) {
                    buffer.append("'" + ((Integer)node.getValue()).toString() + "'");
                }
                else
                {
                    buffer.append(((Integer)node.getValue()).toString());
                }
            }
            else if (node.getValue() instanceof GregorianCalendar) {
                // Calendar values are written unpadded as year-month-day and quoted only on the
                // right side: 5 March 2004 gives '2004-3-5'.
                GregorianCalendar c = (GregorianCalendar)node.getValue();
                
                if (isRight) {
                    buffer.append("'");
                }
                
                buffer.append(c.get(Calendar.YEAR));
                buffer.append("-");
                buffer.append(c.get(Calendar.MONTH) + 1); // JAVA month 0->11 see Calendar
                buffer.append("-");
                buffer.append(c.get(Calendar.DAY_OF_MONTH));

                if (isRight) {
                    buffer.append("'");
                }
            }
            else if (node.getValue() instanceof Boolean) {
                // Constant conditions become comparisons that are always true or always false, so
                // the WHERE clause stays valid inside AND and OR.
                boolean val = ((Boolean)node.getValue()).booleanValue();

                if (val) {
                    buffer.append("(1=1 /*true*/)");
                }
                else {
                    buffer.append("(1=0 /*false*/)");
                }
            }
			else if (node.getValue() instanceof ShortDateField) {
				// Writes the expression built by adjustDate, unquoted. Values of any type not
				// listed here add nothing to the buffer.
				ShortDateField val = (ShortDateField) node.getValue();	
		        buffer.append(val.toString());
			}
        }
    }
    
    /**
    * Generates the SQL for the whole query tree.
    */
    protected String traverse() throws Exception {
        // A new buffer is created for each call, so text from a previous query is not carried
        // over. expandWildcards then runs on the whole tree before rendering starts.
        buffer = new StringBuffer("");

        QueryNode tree = getTree();
    	
    	    expandWildcards(tree);
        
        traverse(tree, false);
        
        return buffer.toString();
    }
    
    /**
     * Returns the table part with "EJB" appended: a Property with table "Person" gives
     * "PersonEJB", a String value is used as the table name, and any other value gives just "EJB".
     * The result is never null.
     */
    protected String getTableName(QueryNode node) {
        String tableName = "";
        
        if (node.getValue() instanceof Property) {
            tableName = ((Property)node.getValue()).getTable();
        }
        else if (node.getValue() instanceof String) {
            tableName = (String)node.getValue();
        }
            
        return tableName + "EJB";
    }
    
    /**
     * Maps a Property's field to its column name, adding "EJB" to the table only when it is
     * missing. Nodes without a Property give "".
     */
    protected String getFieldName(QueryNode node) {
        String fieldName = "";
        
        if (node.getValue() instanceof Property) {
            Property value = (Property)node.getValue();
            String tableName = value.getTable();
            
            if (!tableName.endsWith("EJB")) {
                tableName = tableName + "EJB";
            }

            fieldName = value.getField();
            fieldName = getFieldName(tableName, fieldName);
        }
            
        return fieldName;
    }
    
    /**
     * If the mapper throws, the error is logged and the property name itself is used as the column
     * name, so generation continues.
     */
    String getFieldName(String table, String field) {
        try {
            return PMFieldMapper.getColumnName(table, field);
        }
        catch (Exception e) {
		logger.error(e, e);
            return field;
        }
    }
    
    /**
     * Adds the node's table if it is not already in the list, keeping first-seen order.
     * generateJoins takes element 0 as the source table, so callers place the target table first.
     */
    protected void appendTables(Vector tables, QueryNode node) {
        String tableName = getTableName(node);
        
        if (tableName == null) { return; }
        
        if (tableName.length() > 0) {
            int j = tables.size();

            for (int i = 0; i < j; i++) {
                if (tableName.equals(tables.elementAt(i))) {
                    return;
                }
            }

            tables.add(tableName);
        }
    }
    

}
