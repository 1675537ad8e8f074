/*
 * Parses a query text through QueryScanner and QueryParser into a QueryNode tree at construction.
 * SQL generation and execution are left to a subclass, which newQuery loads by name through
 * reflection. Static helpers cut the raw text into the target object after GET, the WHERE part and
 * the ORDER BY part. expandWildcards rewrites each comparison against "table.*" into an OR of
 * comparisons on the columns whose type suits the operand. It reads the shared static fieldTypes
 * map, which must be filled first. extractInteger converts numeric field values of various classes
 * to Integer.
 */
package telnebex.server.repository;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

import java_cup.runtime.Symbol;

import telnebex.api.utils.StringUtils;

/**
 * A class for representing, generating SQL queries from, and executing queries of the implementation
 * language.
 */

public abstract  class Query {

  private QueryNode tree;

  private String queryString;

  private String error;

  //the target table as determined by getting what follows after "GET" in the query.
  protected String targetObject;

  /**
   * Shared by all instances and read by wildcard expansion as column key to SQL type name; keys
   * are matched by a lowercased table prefix ending in "ejb.". It starts null and must be filled
   * before expandWildcards runs, or keySet and get will throw.
   */
  protected static Hashtable fieldTypes = null;


  /**
   * Parsing happens during construction, so a syntax error surfaces as an exception from the
   * constructor.
   */
  public Query(String queryString) throws Exception {
    generateTree(queryString);
  }

  public static Query newQuery(String query) throws Exception {
    return newQuery(query, false);
  }

   /**
    * Loads the concrete subclass by a fixed name and calls its public one-String constructor
    * reflectively. Constructor.newInstance wraps whatever the constructor throws in an
    * InvocationTargetException, so a parse failure reaches the caller wrapped. normalize true sets
    * chainLength to 40, false sets -1.
    */
   public static Query newQuery(String query, boolean normalize) throws Exception {
    Class queryClass = Class.forName("telnebex.server.repository.mysql.Query");

    Class[] signature = new Class[1];
    signature[0] = "java.lang.String".getClass();

    Constructor queryConstructor = queryClass.getConstructor(signature);

    Object[] args = new Object[1];
    args[0] = query;

    try {
      Query q = (Query)queryConstructor.newInstance(args);
      if (normalize) {
        q.setChainLength(40);
      } else {
        q.setChainLength(-1);
      }

      return q;
    } catch(Exception ex) {
      throw ex;
    }
  }

  /**
   * Defaults to 40; newQuery overwrites it with 40 or -1 in both branches.
   */
  protected int chainLength = 40;

  public void setChainLength(int chainLength) {
    this.chainLength = chainLength;
  }

  /**
   * On success stores the parsed tree and the target object. On any failure it clears the tree,
   * keeps only the message in error and rethrows it as a new plain Exception. targetObject is
   * assigned only after a successful parse.
   */
  protected void generateTree(String queryString) throws Exception {
    this.queryString = queryString;
    error = null;
    try {
      QueryParser parser = new QueryParser(new QueryScanner(queryString));
      Symbol result = parser.parse();
      // A null parse result leaves tree null, which toString reports as an empty string when error
      // is also null.
      tree = (result != null) ? (QueryNode)result.value : null;
      targetObject = extractTargetObject(queryString);
    } catch(Exception e) {
      tree = null;
      error = e.getMessage();
      throw new Exception(error);
    }
  }

  //Returns the SQL query string for this query
  public abstract String generateSQLQueryString() throws Exception;

  public String getTargetObject() {
    return targetObject;
  }

  /**
   * Returns the first word after a leading GET keyword, cut at the first space or dot. It returns
   * "" when the text does not start with "GET " in any case. Example: "  get Person.name where x =
   * 1" is trimmed, "get " is stripped, and scanning stops at the dot, giving "Person". A bare
   * "GET" is shorter than four characters and yields "".
   */
  public static String extractTargetObject(String query) {
    String result = query.trim();
    if (result.length() < ("GET ".length())) return "";
    if (!result.substring(0,"GET ".length()).equalsIgnoreCase("GET ")) return "";
    result = result.substring("GET ".length()).trim();
    int pos,start;
    int end = result.length();
    for (pos = 0; ((pos < end) && (result.charAt(pos)==' ')); pos++){}
    start = pos;
    for (; ((pos < end) && (result.charAt(pos)!=' ') && (result.charAt(pos)!='.')); pos++){}
    result = result.substring(start, pos);
    return result;
  }

  /**
   * Returns the text from the space before WHERE up to the space before ORDER BY, or to the end
   * when there is no ORDER BY; both keywords must be surrounded by single spaces to match.
   * Example: "GET A WHERE x = 1 ORDER BY y" gives " WHERE x = 1". An ORDER BY that precedes WHERE
   * gives "".
   */
  public static String extractWhereClause(String query) {
    query.trim();
    int whereIndex = StringUtils.indexOfIgnoreCase(query, " WHERE ");
    if (whereIndex < 0) return "";
    int orderIndex = StringUtils.indexOfIgnoreCase(query, " ORDER BY ");
    if (orderIndex > whereIndex)
      return query.substring(whereIndex, orderIndex);
    else if (orderIndex < 0)
      return query.substring(whereIndex);
    else return "";
  }

  /**
   * Returns everything from the space before ORDER BY to the end, e.g. " ORDER BY y", or "" when
   * absent.
   */
  public static String extractOrderClause(String query) {
    query.trim();
    int orderIndex = StringUtils.indexOfIgnoreCase(query, " ORDER BY ");
    if (orderIndex < 0) return "";
    return query.substring(orderIndex);
  }

  public abstract Vector execute(String url) throws Exception;

  public QueryNode getTree() {
    return tree;
  }

  public String getError() {
    return error;
  }

  /**
   * The tree text takes precedence, then the error message, then "".
   */
  public String toString() {
    if (tree != null)
      return tree.toString();
    if (error != null)
      return error;
    return "";
  }

  /**
   * The separator is '/' if present, otherwise '.', and it must sit at index 1 to 4. Example:
   * "1900.12" splits at 4 into year 1900 and month 12 and passes, while "12345.1" fails on
   * position. A part that does not parse becomes 0 and fails the range check, so "1900/12/5" is
   * rejected.
   */
  protected static boolean isYearMonthString(String val){
    //true if val has form 1900.12 or 1900/12
    int i = val.indexOf("/");
    if (i<0) i = val.indexOf(".");
    int year=0;
    int month=0;
    if (i>0) {
      if (i > 4) return false;
      try{
	year = Integer.parseInt(val.substring(0,i));
      } catch(NumberFormatException ex) {
	year =0;
      }
      try{
	month = Integer.parseInt(val.substring(i+1));
      } catch(NumberFormatException ex) {
	month =0;
      }
    }
    return (year >=1 && year <=9999) && (month >=1 && month <=12);
  }

  /**
   * Any text that does not parse as an int counts as 0 and returns false; "0" and negatives fail
   * too.
   */
  protected static boolean isYearString(String val){
    //true if val has form 1900
    int year=0;
    try{
      year = Integer.parseInt(val);
    } catch(NumberFormatException ex) {
      year =0;
    }
    return (year > 0 && year <=9999);
  }


  /**
   * Decides whether comparing the typed column named by field with the right operand's value under
   * relationalOp makes sense. field must contain a dot and have an entry in fieldTypes. Types are
   * matched by substring, so "varchar" counts as char, "bigint" as int and "datetime" as date.
   */
  private boolean operandsAndOperatorCompatible(String field, int relationalOp, QueryNode rightOperand) throws Exception {
    //
    //     leftOperand        op       rightOperand
    //   variable.<fieldName>    <Operator>    <value>
    int i = field.indexOf('.');
    String tableName = field.substring(0, i);
    String fieldName = field.substring(i+1);
    String fieldType = (String)fieldTypes.get(field);
    Object rightValue = rightOperand.getValue();
    // For text literals, ordinary comparisons accept text and char columns, and also date columns
    // when the text is a year or year-month such as "1900/12". Pattern operators accept only text
    // and char columns and fall through to false otherwise.
    if (rightValue instanceof String) {
      switch(relationalOp) {
        case Operator.OP_EQ :
        case Operator.OP_NE :
        case Operator.OP_LE :
        case Operator.OP_LT :
        case Operator.OP_GE :
        case Operator.OP_GT :
          if (fieldType.indexOf("text") >=0 ) return true;
          if (fieldType.indexOf("char") >=0 ) return true;
          if (fieldType.indexOf("date") >=0 ) {
            if (isYearString((String)rightValue)) return true;
            if (isYearMonthString((String)rightValue)) return true;
          }
          return false;
        case Operator.OP_CONTAINS :
        case Operator.OP_CONTAINSLEADING :
        case Operator.OP_LIKE :
        case Operator.OP_STARTSWITH :
        case Operator.OP_ENDSWITH:
          if (fieldType.indexOf("text") >=0 ) return true;
          if (fieldType.indexOf("char") >=0 ) return true;
        default : return false;
      }
    } else if (rightValue instanceof Integer) {
      switch(relationalOp) {
        case Operator.OP_EQ :
        case Operator.OP_NE :
        case Operator.OP_LE :
        case Operator.OP_LT :
        case Operator.OP_GE :
        case Operator.OP_GT :
          if (fieldType.indexOf("int") >=0 ) return true;
          if (fieldType.indexOf("dec") >=0 ) return true;
          if (fieldType.indexOf("float") >=0 ) return true;
          if (fieldType.indexOf("real") >=0 ) return true;
          if (fieldType.indexOf("double") >=0 ) return true;
          if (fieldType.indexOf("date") >=0 ) {
            //a number matches a date field when it is a year
            return (1<= ((Integer)rightValue).intValue() && (((Integer)rightValue).intValue()) <=9999);
          }
        default : return false;
      }
    } else if (rightValue instanceof GregorianCalendar) {
      switch(relationalOp) {
        case Operator.OP_EQ :
        case Operator.OP_NE :
        case Operator.OP_LE :
        case Operator.OP_LT :
        case Operator.OP_GE :
        case Operator.OP_GT :
          if (fieldType.indexOf("date") >=0 ) return true;
        default : return false;
      }
    } else if (rightValue instanceof Property) {
      switch(relationalOp) {
        case Operator.OP_EQ :
        case Operator.OP_NE :
        case Operator.OP_LE :
        case Operator.OP_LT :
        case Operator.OP_GE :
        case Operator.OP_GT :
          return true;
        default : return false;
      }
    }
    return false;
  }


  /**
   * Rewrites one comparison whose left side is a property ending in ".*" into an OR of the same
   * comparison over each compatible column. The node is replaced in place, and the method returns
   * true only if that happened. Any other node is left alone and returns false.
   */
  private boolean expandedWildcard(QueryNode node) throws Exception {

    int op;

    if (!(node.getValue() instanceof Operator))
      return false;

    op = ((Operator)node.getValue()).value();
    switch (op) {
      case Operator.OP_NE :
      case Operator.OP_EQ :
      case Operator.OP_LE :
      case Operator.OP_LT :
      case Operator.OP_GE :
      case Operator.OP_GT :
      case Operator.OP_CONTAINS :
      case Operator.OP_CONTAINSLEADING :
      case Operator.OP_LIKE :
      case Operator.OP_STARTSWITH :
      case Operator.OP_ENDSWITH:
       break;
      default:
       return false;
    }

    QueryNode left = node.getLeft();

    if (!(left.getValue() instanceof Property))
      return false;

    String name = ((Property)left.getValue()).toString();
    if (!name.endsWith(".*"))
      return false;

    // Example: "Person.*" gives tableName "Person" and the lookup prefix "personejb.", so a key
    // "personejb.name" yields the new left operand "Person.name".
    String tableName = name.substring(0,name.length()-2);
    name = tableName+"EJB";

    QueryNode right = node.getRight();

      //we must expand the wildcard query into an OR query of sub queries

      QueryNode subTree = null; //the OR structure accumulator

      // The order of the OR terms follows the iteration order of the Hashtable's keys, which is
      // unspecified.
      Object[] fields = fieldTypes.keySet().toArray();
      String tablePart = name.toLowerCase() + ".";
      QueryNode operation;

      int field, fieldCount = fields.length;
      for (field=0; field < fieldCount; field++) {
          String fName = (String)fields[field];
          if (fName.startsWith(tablePart)) {
                String columnName = fName.substring(fName.indexOf('.')+1);
                // Skips any column whose name ends in "id" ignoring case, e.g. "personid".
                if (columnName.toLowerCase().endsWith("id")) continue;   //id columns are not expanded

                if (operandsAndOperatorCompatible(fName, op, right)) {
                  Property leftProperty = new Property(tableName + "." + columnName);
                  QueryNode leftOperand = new QueryNode(null, null, leftProperty);
                  // Each term gets its own new leaf nodes, so a later in-place set on one term
                  // does not touch the others.
                  QueryNode rightOperand = new QueryNode(null, null, right.getValue());
                  operation = new QueryNode(leftOperand, rightOperand, node.getValue());

                  // Builds a left-deep chain: after three matches the result is OR(OR(t1, t2),
                  // t3).
                  if (subTree == null)
                      subTree = operation;
                  else
                      subTree = new QueryNode(subTree, operation, new Operator(Operator.OP_OR));
                }
          }
      }

      if (subTree != null) {    //we found compatible fields
          // Copies the new root's fields into the existing node rather than returning a new one,
          // so the parent's reference stays valid.
          node.set(subTree.getLeft(), subTree.getRight(), subTree.getValue());
          return true;
      } else { //no compatible fields: the comparison becomes false
          // With no compatible column the node becomes a Boolean false leaf. Returning false makes
          // expandWildcards recurse into its now-null children, which stops at once.
          node.set(null, null, new Boolean(false));
          return false;
      }

  }


  /**
   * Walks the tree in preorder. A node that was expanded is not descended into, since its new
   * leaves name plain columns.
   */
  protected void expandWildcards(QueryNode node) throws Exception {
    if (node == null) return;
    if (expandedWildcard(node)) return;
    expandWildcards(node.getLeft());
    expandWildcards(node.getRight());
  }


  /* Utility method for extracting an Integer value from a field value.
   * Returns null if the value cannot be converted to an Integer.
   */
   public static Integer extractInteger(Object fieldVal) {

      // Integer values are returned as they are. Any other object with a public no-argument
      // intValue method, such as Long or Double, is converted through it. Anything else, including
      // a String, yields null.
      if (fieldVal == null) return null;

      if (fieldVal instanceof Integer) return (Integer)fieldVal;

      // intValue drops the fraction, so a BigDecimal of 3.9 gives 3.
      if (fieldVal instanceof BigDecimal) return new Integer(((BigDecimal)fieldVal).intValue());

      Class metaClass = fieldVal.getClass();

      Object result = null;
      try {
         Method intValueMethod = metaClass.getMethod("intValue");
         result = intValueMethod.invoke(fieldVal);
         if (!(result instanceof Integer)) result = null;
     } catch (Exception e) {
         result = null;
      }
      return (Integer)result;
   }


}
