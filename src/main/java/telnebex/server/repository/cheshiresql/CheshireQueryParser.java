/*
 * Parses Cheshire search queries with a table-driven LR parser from the java_cup runtime and
 * rewrites each one into a query string of the form "GET Study WHERE ...". The packed tables drive
 * shifts and reductions. On each reduction, do_action hands off to the action object, and the
 * apply_* helpers read operand symbols straight off the parser's symbol stack, whose top is at
 * size()-1, to build each fragment. An index name selects a row of target fields, and each field's
 * value type decides whether a search word becomes a date range or a text match. A fault inside a
 * subquery travels upward as a string starting with "error:" rather than as an exception, and the
 * combining helpers pass such strings through.
 */
package telnebex.server.repository.cheshiresql;

import java.util.Arrays;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Vector;

import java_cup.runtime.Symbol;

import telnebex.server.translation.ServerTranslation;

/**
 * Extends the java_cup lr_parser, which owns the parse loop and the symbol stack that the helper
 * methods below index into.
 */
public class CheshireQueryParser extends java_cup.runtime.lr_parser {

 /**
  * Creates a parser with no scanner, so one must be attached before parsing, because user_init and
  * scan both go through getScanner().
  */
 public CheshireQueryParser() {super();}

  /** Constructor which sets the default scanner. */
  public CheshireQueryParser(java_cup.runtime.Scanner s) {super(s);}

  /**
   * Names the class holding the symbol constants shared by the scanner and this parser.
   */
  public final Class getSymbolContainer() {
    return sym.class;
  }

  /** Production table. */
  protected static final short _production_table[][] =
    unpackFromStrings(new String[] {
    "\000\035\000\002\007\003\000\002\002\004\000\002\003" +
    "\005\000\002\003\003\000\002\013\005\000\002\013\003" +
    "\000\002\004\003\000\002\004\003\000\002\004\004\000" +
    "\002\012\005\000\002\006\005\000\002\005\003\000\002" +
    "\011\003\000\002\015\004\000\002\015\003\000\002\014" +
    "\003\000\002\014\004\000\002\014\003\000\002\014\004" +
    "\000\002\014\003\000\002\010\003\000\002\010\003\000" +
    "\002\010\003\000\002\010\003\000\002\010\003\000\002" +
    "\010\003\000\002\010\003\000\002\010\003\000\002\016" +
    "\002" });
  /**
   * The three table accessors give the lr_parser parse loop the tables that unpackFromStrings
   * decoded once, when the class was loaded.
   */
  public short[][] production_table() {return _production_table;}
  /** Access to action table. */
  protected static final short _action_table[][] =
    unpackFromStrings(new String[] {
    "\000\045\000\010\005\004\016\013\021\015\001\002\000" +
    "\010\005\004\016\013\021\015\001\002\000\026\004\033" +
    "\007\034\010\030\011\026\012\031\013\025\014\032\015" +
    "\uffe5\016\uffe5\017\uffe5\001\002\000\012\002\ufffa\006\ufffa" +
    "\020\ufffa\022\ufffa\001\002\000\012\002\ufffe\006\ufffe\020" +
    "\021\022\ufffe\001\002\000\012\002\ufffb\006\ufffb\020\ufffb" +
    "\022\ufffb\001\002\000\004\002\023\001\002\000\012\002" +
    "\ufffc\006\ufffc\020\ufffc\022\ufffc\001\002\000\026\004\ufff6" +
    "\007\ufff6\010\ufff6\011\ufff6\012\ufff6\013\ufff6\014\ufff6\015" +
    "\ufff6\016\ufff6\017\ufff6\001\002\000\006\002\001\022\017" +
    "\001\002\000\010\005\004\016\013\021\015\001\002\000" +
    "\012\002\ufff9\006\ufff9\020\ufff9\022\ufff9\001\002\000\010" +
    "\005\004\016\013\021\015\001\002\000\012\002\uffff\006" +
    "\uffff\020\021\022\uffff\001\002\000\010\005\004\016\013" +
    "\021\015\001\002\000\012\002\ufffd\006\ufffd\020\ufffd\022" +
    "\ufffd\001\002\000\004\002\000\001\002\000\010\015\041" +
    "\016\036\017\035\001\002\000\010\015\uffe8\016\uffe8\017" +
    "\uffe8\001\002\000\010\015\uffed\016\uffed\017\uffed\001\002" +
    "\000\010\015\uffe6\016\uffe6\017\uffe6\001\002\000\010\015" +
    "\uffeb\016\uffeb\017\uffeb\001\002\000\010\015\uffe9\016\uffe9" +
    "\017\uffe9\001\002\000\010\015\uffec\016\uffec\017\uffec\001" +
    "\002\000\010\015\uffe7\016\uffe7\017\uffe7\001\002\000\010" +
    "\015\uffea\016\uffea\017\uffea\001\002\000\020\002\uffee\006" +
    "\uffee\015\uffee\016\uffee\017\uffee\020\uffee\022\uffee\001\002" +
    "\000\022\002\ufff2\006\ufff2\015\ufff2\016\ufff2\017\ufff2\020" +
    "\ufff2\022\ufff2\023\045\001\002\000\020\002\ufff5\006\ufff5" +
    "\015\041\016\036\017\035\020\ufff5\022\ufff5\001\002\000" +
    "\020\002\ufff3\006\ufff3\015\ufff3\016\ufff3\017\ufff3\020\ufff3" +
    "\022\ufff3\001\002\000\022\002\ufff0\006\ufff0\015\ufff0\016" +
    "\ufff0\017\ufff0\020\ufff0\022\ufff0\023\043\001\002\000\012" +
    "\002\ufff7\006\ufff7\020\ufff7\022\ufff7\001\002\000\020\002" +
    "\uffef\006\uffef\015\uffef\016\uffef\017\uffef\020\uffef\022\uffef" +
    "\001\002\000\020\002\ufff4\006\ufff4\015\ufff4\016\ufff4\017" +
    "\ufff4\020\ufff4\022\ufff4\001\002\000\020\002\ufff1\006\ufff1" +
    "\015\ufff1\016\ufff1\017\ufff1\020\ufff1\022\ufff1\001\002\000" +
    "\006\006\047\022\017\001\002\000\012\002\ufff8\006\ufff8" +
    "\020\ufff8\022\ufff8\001\002" });
  public short[][] action_table() {return _action_table;}
  /** <code>reduce_goto</code> table. */
  protected static final short _reduce_table[][] =
    unpackFromStrings(new String[] {
    "\000\045\000\020\003\013\004\011\005\004\006\005\007" +
    "\010\012\007\013\006\001\001\000\016\003\045\004\011" +
    "\005\004\006\005\012\007\013\006\001\001\000\006\010" +
    "\023\016\026\001\001\000\002\001\001\000\002\001\001" +
    "\000\002\001\001\000\002\001\001\000\002\001\001\000" +
    "\002\001\001\000\002\001\001\000\012\004\015\005\004" +
    "\006\005\012\007\001\001\000\002\001\001\000\014\004" +
    "\011\005\004\006\005\012\007\013\017\001\001\000\002" +
    "\001\001\000\012\004\021\005\004\006\005\012\007\001" +
    "\001\000\002\001\001\000\002\001\001\000\010\011\041" +
    "\014\037\015\036\001\001\000\002\001\001\000\002\001" +
    "\001\000\002\001\001\000\002\001\001\000\002\001\001" +
    "\000\002\001\001\000\002\001\001\000\002\001\001\000" +
    "\002\001\001\000\002\001\001\000\004\014\043\001\001" +
    "\000\002\001\001\000\002\001\001\000\002\001\001\000" +
    "\002\001\001\000\002\001\001\000\002\001\001\000\002" +
    "\001\001\000\002\001\001" });
  public short[][] reduce_table() {return _reduce_table;}
  /** Initialize the action object. */
  protected void init_actions()
    { action_obj = new CUP$CheshireQueryParser$actions(this); }


/** Invoke a user supplied parse action. */
  public java_cup.runtime.Symbol do_action(
    int                        act_num,
    java_cup.runtime.lr_parser parser,
    java.util.Stack            stack,
    int                        top)
    throws java.lang.Exception
  {
    /* call code in generated class */
    return action_obj.CUP$CheshireQueryParser$do_action(act_num, parser, stack, top);
  }

  /** Indicates start state. */
  public int start_state() {return 0;}

  /** Indicates start production. */
  public int start_production() {return 1;}

  /** <code>EOF</code> Symbol index. */
  public int EOF_sym() {return 0;}

  /** <code>error</code> Symbol index. */
  public int error_sym() {return 1;}

  /**
   * Holds the parse-action object built by init_actions; do_action forwards every reduction to it.
   */
  protected CUP$CheshireQueryParser$actions action_obj;

  /**
   * Runs at the start of parsing. The attached scanner must be a CheshireQueryScanner, or the cast
   * throws ClassCastException, and its init runs before the first token is read.
   */
  public void user_init() throws Exception {
    ((CheshireQueryScanner)getScanner()).init();
  }

  /**
   * Feeds each token to the parse loop directly from the attached scanner, with no buffering here.
   */
  public java_cup.runtime.Symbol scan() throws Exception {
    return getScanner().next_token();
  }

  /**
   * Runs once error recovery has failed, so the parse cannot continue past this point.
   */
  public void unrecovered_syntax_error(java_cup.runtime.Symbol cur_token)
  throws Exception {
    // report_fatal_error of lr_parser stops parsing and throws. The catch replaces that exception
    // with one that carries only a translated message.
    try {
        report_fatal_error ( ServerTranslation.translate(122) + ": ", cur_token );
    } catch(Exception e) {
        // With a token value, the message uses translation 123 with the token's text as its
        // parameter. Without one, it falls back to plain translation 122.
        if (cur_token.value != null) {
            Object[] params = {cur_token.value.toString()};
            throw new Exception(ServerTranslation.translate(123, params));
        } else {
            throw new Exception(ServerTranslation.translate(122));
        }
    }
  }

//--- BEGIN USER CODE (appears on bottom of generated parser class)

  // Names of all Cheshire search indices we support
  static String indexNames[] = { "abstract", "analysis", "any", "author",
                                 "avail", "class", "colldate", "collmode",
                                 "copyright", "datacoll", "datakind",
                                 "depositor", "distdate", "distributor",
                                 "geogunit", "geonames", "keyword", "method",
                                 "nation", "othstdy", "producer", "question",
                                 "research", "response", "restrict",
                                 "sampling", "series", "source", "studynumber",
                                 "subcat", "subject", "timeperiod", "title",
                                 "universe", "usage", "variable" };

  // For each Cheshire index its corresponding database target fields
  // it must be in allphabetical order according to indexNames []
  static String targetFields[][] = {
      { "Study.abstractText" },
      { "Study.analyticUnit" },
      { "Study.abstractText", "Study.accessConditions", "Study.analyticUnit",
        "Study.availability", "Study.collectionEnd", "Study.collMode",
        "Study.collectionStart", "Study.nation", "Study.dataCollector",
        "Study.dataKind", "Study.source", "Study.docAuthEntity",
        "Study.docCopyright", "Study.docDistributor", "Study.docProducer",
        "Study.docTitle", "Study.geographicalCover", "Study.geographicalUnit",
        "Study.keywords", "Study.periodEnd", "Study.periodStart",
        "Study.researchInstr", "Study.response", "Study.sampling",
        "Study.seriesName", "Study.site", "Study.stdyAuthEntity",
        "Study.stdyCopyright", "Study.stdyDepositor", "Study.distributionDate",
        "Study.distributor", "Study.stdyID", "Study.stdyProducer",
        "Study.title", "Study.stdyclass", "Study.timeMeth", "Study.subcat",
        "Study.universe", "Variable.instructions", "Variable.label",
        "Variable.name", "Variable.notes", "Variable.questionText",
        "Variable.universe", "CategoryStatistic.label" },
      { "Study.stdyAuthEntity", "Study.docAuthEntity" },
      { "Study.site", "Study.availability" },
      { "Study.stdyClass" },
      { "Study.collectionStart", "Study.collectionEnd" },
      { "Study.collMode" },
      { "Study.stdyCopyright", "Study.docCopyright" },
      { "Study.dataCollector" },
      { "Study.dataKind" },
      { "Study.stdyDepositor" },
      { "Study.distributionDate" },
      { "Study.distributor", "Study.docDistributor" },
      { "Study.geographicalUnit" },
      { "Study.geographicalCover" },
      { "Study.keywords" },
      { "Study.timeMeth" },
      { "Study.nation" },
      { "EGMSResource.comment", "EGMSResource.label",
        "EGMSResource.notes" },
      { "Study.docProducer", "Study.stdyProducer" },
      { "Variable.questiontext" },
      { "Study.researchInstr" },
      { "Study.response" },
      { "Study.accessConditions" },
      { "Study.sampling" },
      { "Study.seriesName" },
      { "Study.source" },
      { "Study.stdyID" },
      { "Study.subcat" },
      { "Study.subcat", "Study.keywords" },
      { "Study.periodStart", "Study.periodEnd" },
      { "Study.title", "Study.docTitle" },
      { "Study.universe" },
      { "Study.accessConditions" },
      { "Variable.name", "Variable.label", "Variable.instructions",
        "Variable.notes", "Variable.universe", "CategoryStatistic.label",
        "Variable.questionText" } };

  // Target fields with their respective value class types
  static Object targetTypes[][] = {
      { "CategoryStatistic.label", String.class },
      { "EGMSResource.comment", String.class },
      { "EGMSResource.label", String.class },
      { "EGMSResource.notes", String.class },
      { "Study.abstractText", String.class },
      { "Study.accessConditions", String.class },
      { "Study.analyticUnit", String.class },
      { "Study.availability", String.class },
      { "Study.collectionEnd", GregorianCalendar.class },
      { "Study.collectionStart", GregorianCalendar.class },
      { "Study.collMode", String.class },
      { "Study.dataCollector", String.class },
      { "Study.dataKind", String.class },
      { "Study.distributionDate", GregorianCalendar.class },
      { "Study.distributor", String.class },
      { "Study.docAuthEntity", String.class },
      { "Study.docCopyright", String.class },
      { "Study.docDistributor", String.class },
      { "Study.docProducer", String.class },
      { "Study.docTitle", String.class },
      { "Study.geographicalCover", String.class },
      { "Study.geographicalUnit", String.class },
      { "Study.keywords", String.class },
      { "Study.nation", String.class },
      { "Study.periodEnd", GregorianCalendar.class },
      { "Study.periodStart", GregorianCalendar.class },
      { "Study.researchInstr", String.class },
      { "Study.response", String.class },
      { "Study.sampling", String.class },
      { "Study.seriesName", String.class },
      { "Study.site", String.class },
      { "Study.source", String.class },
      { "Study.stdyAuthEntity", String.class },
      { "Study.stdyclass", String.class },
      { "Study.stdyCopyright", String.class },
      { "Study.stdyDepositor", String.class },
      { "Study.stdyID", String.class },
      { "Study.stdyProducer", String.class },
      { "Study.timeMeth", String.class },
      { "Study.title", String.class },
      { "Study.subcat", String.class },
      { "Study.universe", String.class },
      { "Variable.instructions", String.class },
      { "Variable.label", String.class },
      { "Variable.name", String.class },
      { "Variable.notes", String.class },
      { "Variable.questionText", String.class },
      { "Variable.universe", String.class } };

  /**
   * Becomes true after the first apply_primary lookup has sorted targetTypes in place, so the sort
   * runs once. It is static, so all parser instances share it.
   */
  static boolean targetTypesSorted = false;
  /**
   * The same comparator must be used for both the sort and the binarySearch, because binarySearch
   * needs the array ordered by the comparator it searches with.
   */
  static Comparator targetTypesComparator = new TargetTypesComparator();

  /**
   * Wraps the finished condition on top of the stack. A blank or whitespace-only condition becomes
   * FALSE, giving "GET Study WHERE FALSE". An error string is returned bare, still starting with
   * "error:".
   */
  String apply_query() {
    String expr = apply_factor_2 ();
    if (expr.trim().length() == 0)
        expr = "FALSE";
    if (expr.startsWith("error:"))
        return expr;
    return "GET Study WHERE " + expr;
  }

  /**
   * Joins the two OR operands, read at top-2 and top and skipping the operator symbol between
   * them. Errors win: two errors are joined by a newline, and a single error is returned alone.
   * Empty sides are dropped, so "A" OR "" yields "A" and "" OR "" yields "".
   */
  String apply_expr_1 () {
    int stackLen = stack.size()-1;
    Symbol expr1 = (Symbol)stack.elementAt(stackLen-2);
    String expr1Str = (String)expr1.value;
    Symbol expr2 = (Symbol)stack.elementAt(stackLen);
    String expr2Str = (String)expr2.value;
    if (expr1Str.startsWith("error:")) {
        // Unparsable query:
        // return error message and other query
        if (expr2Str.startsWith("error:"))
            return expr1Str + "\n" + expr2Str;
        else
            return expr1Str;
    } else if (expr2Str.startsWith("error:"))
        return expr2Str;
    else if (expr1Str.length() > 0) {
         if (expr2Str.length() > 0)
            return expr1Str + " OR " + expr2Str;
         else
            return expr1Str;
    } else
        return expr2Str;
  }

  /**
   * Passes the single child's value up unchanged; apply_term_2 and apply_factor_1 do the same.
   */
  String apply_expr_2 () {
    return apply_factor_2 ();
  }

  /**
   * Joins the two AND operands at top-2 and top, with the same error and empty-side rules as
   * apply_expr_1.
   */
  String apply_term_1 () {
    int stackLen = stack.size()-1;
    Symbol expr1 = (Symbol)stack.elementAt(stackLen-2);
    String expr1Str = (String)expr1.value;
    Symbol expr2 = (Symbol)stack.elementAt(stackLen);
    String expr2Str = (String)expr2.value;
    if (expr1Str.startsWith("error:")) {
        // Unparsable query:
        // return error message and other query
        if (expr2Str.startsWith("error:"))
            return expr1Str + "\n" + expr2Str;
        else
            return expr1Str;
    } else if (expr2Str.startsWith("error:"))
        return expr2Str;
    else {
        // Brackets any side holding an OR so that the AND still binds tighter: "a OR b" and "c"
        // give "( a OR b ) AND c". The bracketing happens before the empty checks, so "a OR b"
        // with an empty partner comes back as "( a OR b )".
        if (expr1Str.indexOf(" OR ") >= 0)
            expr1Str = "( " + expr1Str + " )";
        if (expr2Str.indexOf(" OR ") >= 0)
            expr2Str = "( " + expr2Str + " )";
        if (expr1Str.length() > 0) {
            if (expr2Str.length() > 0)
                return expr1Str + " AND " + expr2Str;
            else
                return expr1Str;
        } else
            return expr2Str;
    }
  }

  String apply_term_2 () {
    return apply_factor_2 ();
  }

  String apply_factor_1 () {
    return apply_factor_2 ();
  }

  /**
   * Returns the top symbol's value cast to String. The pass-through helpers and apply_query all
   * rely on it.
   */
  String apply_factor_2 () {
    int stackLen = stack.size()-1;
    Symbol expr = (Symbol)stack.elementAt(stackLen);
    return (String)expr.value;
  }

  /**
   * Negates the top value. A compound value is bracketed so that NOT covers all of it: "x AND y"
   * becomes "NOT ( x AND y )" and a single clause becomes "NOT x". An empty value stays empty
   * rather than turning into a bare NOT.
   */
  String apply_factor_3 () {
    int stackLen = stack.size()-1;
    Symbol expr = (Symbol)stack.elementAt(stackLen);
    String exprStr = (String)expr.value;
    if (exprStr.startsWith("error:"))
        return exprStr;
    else if (exprStr.indexOf(" OR ") >= 0 || exprStr.indexOf(" AND ") >= 0)
        return "NOT ( " + exprStr + " )";
    else if (exprStr.length() > 0)
        return "NOT " + exprStr;
    else
        return exprStr;

  }

  /**
   * Takes the middle of three symbols, at top-1, which is the inner expression between the two
   * outer ones, and brackets it unless it is an error.
   */
  String apply_sub_expr () {
    int stackLen = stack.size()-1;
    Symbol expr = (Symbol)stack.elementAt(stackLen-1);
    String exprStr = (String)expr.value;
    if (!exprStr.startsWith("error:"))
        return "( " + exprStr + " )";
    else
        return exprStr;
  }

  /**
   * Turns one triple of index, relation and search words, at top-2, top-1 and top, into field
   * clauses. Every word is tried against every target field of the index, and the clauses are
   * chained with OR. n counts the clauses written so far and decides whether a separator is
   * needed. A negative index from apply_index_name yields an error string.
   */
  String apply_primary () {
    int stackLen = stack.size()-1;
    Symbol operand1 = (Symbol)stack.elementAt(stackLen-2);
    Symbol relation = (Symbol)stack.elementAt(stackLen-1);
    Symbol operand2 = (Symbol)stack.elementAt(stackLen);
    int k = ((Integer)operand1.value).intValue();
    if (k < 0)
      return "error: Wrong Cheshire index name";
    String relOp = (String)relation.value;
    Vector search_string = (Vector)operand2.value;
    String fields[] = targetFields[k];
    String result = new String();
    int j = search_string.size(), n = 0;
    // oldResultLen marks where the current clause starts, before its OR separator, so a dropped
    // clause can be cut back to that point.
    int oldResultLen = result.length();
    for (int i=0; i<j; i++) {
        Object search = search_string.elementAt(i);
        for (int m=0; m<fields.length; m++) {
            if (n > 0)
                result += " OR ";
            n++;
            result += fields[m] + " ";
            result += relOp + " ";
            // Sorts targetTypes lazily, on the first lookup, so that binarySearch below can find a
            // field's row.
            if (!targetTypesSorted) {
                Arrays.sort(targetTypes, targetTypesComparator);
                targetTypesSorted = true;
            }
            // A field not found in targetTypes is treated as a String field.
            int typePos = Arrays.binarySearch(targetTypes, fields[m], targetTypesComparator);
            Class targetType = typePos < 0 ? String.class
                                           : (Class)targetTypes[typePos][1];
            // Date-typed fields take either a parsed date or a bare year. A year is widened to day
            // bounds.
            if (targetType == GregorianCalendar.class)
            {
                // A parsed date is appended after the operator already written, with its dashes
                // turned into slashes.
                if (search instanceof CheshireDate)
                    result += ((CheshireDate)search).getDateStr().replace('-', '/');
                else {
                    // Query parameter is number so it's turned into a date
                    // search range, depending on comparation operator.
                    Integer val = null;
                    // A bare number is read as a year. Anything that does not parse leaves val
                    // null.
                    try {
                        val = new Integer(search.toString());
                    }
                    catch(Exception e) {
                        // search string is not an integer, so a date
                        // search range cannot be constructed,
                        // set val=null
                    }
                    // Only years from 1 to 9999 are kept; 0, negatives and numbers above 9999 are
                    // treated like non-numbers.
                    if (val != null)
                        if (val.intValue() <= 0)
                            // search string is not a valid date, set val=null
                            val = null;
                        else if (val.intValue() > 9999)
                            val = null;
                    // A valid year picks its boundary day by operator. "<" and ">=" compare with 1
                    // January, and "<=" and ">" with 31 December, so "< 1999" means before
                    // 1999.01.01 and "> 1999" means after 1999.12.31. Any other operator returns
                    // an error.
                    if (val != null) {
                        // For "==", the trailing "== " (relOp length plus its space) is cut off
                        // and replaced by a whole-year range. Year 1999 on Study.collectionStart
                        // gives "Study.collectionStart >= 1999.01.01 AND Study.collectionStart <=
                        // 1999.12.31".
                        if (relOp.equals("=="))
                        {
                            // Search range should be of type
                            // "date_string1 <= *** <= date_string2".
                            result = result.substring(0, result.length()
                                                         - relOp.length() - 1);
                            result += ">= ";
                            result += val.toString() + ".01.01";
                            result += " AND ";
                            result += fields[m] + " ";
                            result += "<= ";
                            result += val.toString() + ".12.31";
                        }
                        else if (relOp.equals("!="))
                        {
                            // Negated range: before the first day or
                            // after the last day of the given year.
                            result = result.substring(0, result.length()
                                                         - relOp.length() - 1);
                            // "!=" becomes the complement of that year: "< 1999.01.01 OR field >
                            // 1999.12.31".
                            result += "< ";
                            result += val.toString() + ".01.01";
                            result += " OR ";
                            result += fields[m] + " ";
                            result += "> ";
                            result += val.toString() + ".12.31";
                        }
                        else if (relOp.equals("<"))
                            result += val.toString() + ".01.01";
                        else if (relOp.equals("<="))
                            result += val.toString() + ".12.31";
                        else if (relOp.equals(">"))
                            result += val.toString() + ".12.31";
                        else if (relOp.equals(">="))
                            result += val.toString() + ".01.01";
                        else
                            return "error: Search string \"" +
                                    search.toString() +
                                    "\" has wrong type for target field " +
                                    fields[m];
                    } else {
                        // Ignore parameters that cannot be interpreted
                        // as date values.
                        result = result.substring(0, oldResultLen);
                        // Dropping the clause also takes back its count, so no stray OR is written
                        // later. A non-numeric first word leaves result empty and n at 0.
                        n--;
                    }
                }
            }
            else
            {
                // Text fields take the word as written; a date word keeps its dashes here.
                String searchStr;
                if (search instanceof CheshireDate)
                    searchStr = ((CheshireDate)search).getDateStr();
                else
                    searchStr = search.toString();
                // A trailing # marks a prefix search; apply_word_4 adds it.
                if (searchStr.toString().endsWith("#"))
                {
                    // This is a prefix search, rewrite query accordingly
                    int searchLen = searchStr.length();
                    // A prefix search is allowed only with equality. Any other operator aborts the
                    // whole primary with an error.
                    if (!relOp.equals("=="))
                        return "error: The relational operator \"" + relOp +
                               "\" does not support wildcard searches";
                    // Replaces "== " with CONTAINSLEADING and quotes the word without its #.
                    // "war#" on Study.title gives Study.title CONTAINSLEADING "war".
                    result = result.substring(0, result.length()
                                                - relOp.length() - 1);
                    result += "CONTAINSLEADING ";
                    result += "\"";
                    result += searchStr.substring(0, searchLen - 1);
                    result += "\"";
                }
                else
                {
                    // Equality on text becomes a CONTAINS match, such as Study.title CONTAINS
                    // "war". Other operators stay in front of the quoted word, such as Study.title
                    // < "war".
                    if (relOp.equals("=="))
                    {
                        result = result.substring(0, result.length()
                                                    - relOp.length() - 1);
                        result += "CONTAINS ";
                    }
                    result += "\"";
                    result += searchStr.toString();
                    result += "\"";
                }
            }
            // Records the end of this clause, so a later dropped date clause is cut back to here
            // and takes its own OR separator with it.
            oldResultLen = result.length();
        }
    }
    return result;
  }

  /**
   * Looks up an index name, case-insensitively, by position in indexNames, which is also its row
   * in targetFields. Both arrays must keep the same alphabetical order, both for binarySearch and
   * for that pairing. "Title" becomes "title", found at position 32, whose row is Study.title and
   * Study.docTitle. An unknown name gives a negative result, which apply_primary rejects.
   */
  Integer apply_index_name () {
    int stackLen = stack.size()-1;
    Symbol operand = (Symbol)stack.elementAt(stackLen);
    String ident = ((String)operand.value).toLowerCase();
    int ret = 0;
    try {
       ret = Arrays.binarySearch(indexNames, ident);
    }
    catch (ClassCastException e) {
       ret = -1;
    }
    return new Integer(ret);
  }

  /**
   * Passes the word list built by the word-list helpers up to apply_primary.
   */
  Vector apply_search_string () {
    int stackLen = stack.size()-1;
    Symbol operand = (Symbol)stack.elementAt(stackLen);
    return (Vector)operand.value;
  }

  /**
   * Appends the newest word to the Vector already built for the left operand, changing it in
   * place, so the words keep their query order.
   */
  Vector apply_word_list_1 () {
    int stackLen = stack.size()-1;
    Symbol operand1 = (Symbol)stack.elementAt(stackLen-1);
    Symbol operand2 = (Symbol)stack.elementAt(stackLen);
    Vector result = (Vector)operand1.value;
    result.addElement(operand2.value);
    return result;
  }

  /**
   * Starts a word list holding just the first word.
   */
  Vector apply_word_list_2 () {
    int stackLen = stack.size()-1;
    Symbol operand = (Symbol)stack.elementAt(stackLen);
    Vector result = new Vector();
    result.addElement(operand.value);
    return result;
  }

  /**
   * Same result as apply_word_3.
   */
  Object apply_word_1 () {
    return apply_word_3();
  }

  /**
   * Same result as apply_word_4.
   */
  Object apply_word_2 () {
    return apply_word_4();
  }

  /**
   * Passes the scanned value on as it is. apply_primary then handles a CheshireDate specially and
   * reads anything else through toString().
   */
  Object apply_word_3 () {
    // The parser converts a search word or date value
    // into a CheshireDate or String value.
   int stackLen = stack.size()-1;
   Symbol operand = (Symbol)stack.elementAt(stackLen);
   return operand.value;
  }

  /**
   * Takes the symbol below the top, which is the word before the trailing symbol, and appends # so
   * that apply_primary treats it as a prefix search. The value must be a String or the cast fails.
   */
  Object apply_word_4 () {
    int stackLen = stack.size()-1;
    Symbol operand = (Symbol)stack.elementAt(stackLen-1);
    return (String)operand.value + "#";
  }

  /**
   * Passes the top value on unchanged, like apply_word_3.
   */
  Object apply_word_5 () {
    int stackLen = stack.size()-1;
    Symbol operand = (Symbol)stack.elementAt(stackLen);
    return operand.value;
  }

  /**
   * Each relation helper gives the operator text that apply_primary writes. This one,
   * apply_relation_2 and apply_relation_8 all give "==", which apply_primary turns into CONTAINS
   * or a whole-year range.
   */
  String apply_relation_1 () {
    return "==";
  }

  String apply_relation_2 () {
    return "==";
  }

  String apply_relation_3 () {
    return "<=";
  }

  String apply_relation_4 () {
    return "<";
  }

  String apply_relation_5 () {
    return ">";
  }

  String apply_relation_6 () {
    return ">=";
  }

  /**
   * "!=" is the only negated relation. On date fields it becomes an out-of-year range, and on text
   * fields it is written as it is.
   */
  String apply_relation_7 () {
    return "!=";
  }

  String apply_relation_8 () {
    return "==";
  }

}
