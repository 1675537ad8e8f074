/*
 * Parses a query language into a tree of QueryNode objects, using the java_cup LR runtime. The
 * lr_parser driver pulls tokens from a QueryScanner through scan(), steps through the three packed
 * tables to shift and reduce, and hands each reduction to the action object through do_action. The
 * apply_* helpers all read from the same parse stack. They build leaf and operator nodes for the
 * where expression, and comma-joined strings for the result fields and order fields. apply_query
 * puts the finished pieces under a GET node and ends the parse. Syntax and semantic errors surface
 * as plain Exceptions with translated messages.
 */
package telnebex.server.repository;

import java.util.Stack;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

import telnebex.server.translation.ServerTranslation;

/**
 * Supplies the tables, the start and end symbol numbers, and the hooks that lr_parser's parse()
 * loop calls; the parse logic itself lives in the runtime base class.
 */
public class QueryParser extends lr_parser {

  /**
   * Leaves the scanner unset, so one must be set before parse() runs; both user_init and scan call
   * getScanner().
   */
  public QueryParser ()
    {
    }

  /**
   * The scanner must really be a QueryScanner, because user_init casts it when parsing starts and
   * any other Scanner type fails there with a ClassCastException.
   */
  public QueryParser ( Scanner s )
    {
	super ( s );
    }
  public Class getSymbolContainer() {return sym.class;}
  /**
   * Packed by unpackFromStrings into one row per production; on a reduce, the runtime reads the
   * left-hand-side symbol and the right-hand-side length from here to know how many stack entries
   * to pop.
   */
  protected final static short _production_table[][] = unpackFromStrings (new String[] {
    "\000\073\000\002\017\006\000\002\002\004\000\002\030" +
    "\004\000\002\030\003\000\002\014\005\000\002\014\003" +
    "\000\002\007\005\000\002\007\003\000\002\006\004\000" +
    "\002\006\004\000\002\006\003\000\002\021\003\000\002" +
    "\021\005\000\002\021\003\000\002\023\005\000\002\023" +
    "\003\000\002\022\005\000\002\024\003\000\002\004\005" +
    "\000\002\004\003\000\002\027\005\000\002\027\003\000" +
    "\002\005\003\000\002\005\003\000\002\005\004\000\002" +
    "\026\005\000\002\015\005\000\002\015\005\000\002\015" +
    "\005\000\002\015\007\000\002\015\003\000\002\015\003" +
    "\000\002\015\005\000\002\003\003\000\002\016\005\000" +
    "\002\016\005\000\002\012\005\000\002\012\003\000\002" +
    "\010\005\000\002\013\003\000\002\013\004\000\002\031" +
    "\005\000\002\025\005\000\002\025\003\000\002\011\003" +
    "\000\002\011\003\000\002\011\003\000\002\020\003\000" +
    "\002\020\003\000\002\020\003\000\002\020\003\000\002" +
    "\020\003\000\002\020\003\000\002\020\003\000\002\020" +
    "\003\000\002\020\003\000\002\020\003\000\002\020\003" +
    "\000\002\032\002" });
  public short[][] production_table() {return _production_table;}
  /**
   * For each parser state, maps the lookahead terminal to a shift, a reduce or an error; the rows
   * must stay consistent with the production and reduce tables and with the symbol numbers in sym.
   */
  protected final static short _action_table[][] = unpackFromStrings (new String[] {
    "\000\135\000\004\025\004\001\002\000\004\036\011\001" +
    "\002\000\004\002\006\001\002\000\004\002\000\001\002" +
    "\000\010\002\uffc7\032\uffc7\034\023\001\002\000\012\002" +
    "\ufff6\007\021\032\ufff6\034\ufff6\001\002\000\012\002\ufff0" +
    "\007\ufff0\032\ufff0\034\ufff0\001\002\000\012\002\ufff4\032" +
    "\ufff4\034\ufff4\042\014\001\002\000\012\002\ufff2\032\ufff2" +
    "\034\ufff2\042\ufff2\001\002\000\004\036\011\001\002\000" +
    "\004\007\017\001\002\000\012\002\ufff3\032\ufff3\034\ufff3" +
    "\042\ufff3\001\002\000\004\036\020\001\002\000\012\002" +
    "\ufff1\032\ufff1\034\ufff1\042\ufff1\001\002\000\006\036\020" +
    "\043\022\001\002\000\010\002\ufff5\032\ufff5\034\ufff5\001" +
    "\002\000\014\005\050\030\057\036\035\044\053\045\055" +
    "\001\002\000\006\002\ufffe\032\ufffe\001\002\000\006\002" +
    "\uffc7\032\026\001\002\000\004\017\031\001\002\000\004" +
    "\002\001\001\002\000\004\002\ufffc\001\002\000\010\016" +
    "\033\022\032\036\035\001\002\000\004\036\035\001\002" +
    "\000\004\036\035\001\002\000\004\007\043\001\002\000" +
    "\004\007\uffe0\001\002\000\006\002\ufff7\042\ufff7\001\002" +
    "\000\006\002\ufffa\042\ufffa\001\002\000\006\002\ufffd\042" +
    "\041\001\002\000\010\016\033\022\032\036\035\001\002" +
    "\000\006\002\ufffb\042\ufffb\001\002\000\006\036\045\043" +
    "\044\001\002\000\052\002\uffde\004\uffde\006\uffde\010\uffde" +
    "\011\uffde\012\uffde\013\uffde\014\uffde\015\uffde\020\uffde\021" +
    "\uffde\023\uffde\024\uffde\026\uffde\031\uffde\032\uffde\033\uffde" +
    "\041\uffde\042\uffde\046\uffde\001\002\000\052\002\uffdf\004" +
    "\uffdf\006\uffdf\010\uffdf\011\uffdf\012\uffdf\013\uffdf\014\uffdf" +
    "\015\uffdf\020\uffdf\021\uffdf\023\uffdf\024\uffdf\026\uffdf\031" +
    "\uffdf\032\uffdf\033\uffdf\041\uffdf\042\uffdf\046\uffdf\001\002" +
    "\000\006\002\ufff9\042\ufff9\001\002\000\006\002\ufff8\042" +
    "\ufff8\001\002\000\014\005\050\030\057\036\035\044\053" +
    "\045\055\001\002\000\014\002\uffea\006\uffea\015\uffea\031" +
    "\uffea\032\uffea\001\002\000\014\002\uffee\006\uffee\015\133" +
    "\031\uffee\032\uffee\001\002\000\014\002\uffe3\006\uffe3\015" +
    "\uffe3\031\uffe3\032\uffe3\001\002\000\014\002\uffeb\006\uffeb" +
    "\015\uffeb\031\uffeb\032\uffeb\001\002\000\014\002\uffe2\006" +
    "\uffe2\015\uffe2\031\uffe2\032\uffe2\001\002\000\014\002\uffec" +
    "\006\uffec\015\uffec\031\uffec\032\uffec\001\002\000\014\005" +
    "\050\030\057\036\035\044\053\045\055\001\002\000\010" +
    "\002\uffff\031\131\032\uffff\001\002\000\036\004\075\010" +
    "\076\011\071\012\067\013\073\014\065\020\074\021\062" +
    "\023\066\024\070\026\077\033\072\041\064\046\100\001" +
    "\002\000\012\035\uffd1\036\uffd1\037\uffd1\040\uffd1\001\002" +
    "\000\012\035\107\036\035\037\105\040\104\001\002\000" +
    "\004\005\121\001\002\000\012\035\uffcd\036\uffcd\037\uffcd" +
    "\040\uffcd\001\002\000\012\035\uffcf\036\uffcf\037\uffcf\040" +
    "\uffcf\001\002\000\012\035\uffca\036\uffca\037\uffca\040\uffca" +
    "\001\002\000\010\035\107\037\105\040\104\001\002\000" +
    "\012\035\uffcb\036\uffcb\037\uffcb\040\uffcb\001\002\000\012" +
    "\035\uffd0\036\uffd0\037\uffd0\040\uffd0\001\002\000\012\035" +
    "\uffce\036\uffce\037\uffce\040\uffce\001\002\000\012\035\uffd2" +
    "\036\uffd2\037\uffd2\040\uffd2\001\002\000\012\035\uffc9\036" +
    "\uffc9\037\uffc9\040\uffc9\001\002\000\012\035\uffcc\036\uffcc" +
    "\037\uffcc\040\uffcc\001\002\000\012\035\uffc8\036\uffc8\037" +
    "\uffc8\040\uffc8\001\002\000\004\047\101\001\002\000\014" +
    "\002\uffe1\006\uffe1\015\uffe1\031\uffe1\032\uffe1\001\002\000" +
    "\016\002\uffe5\006\uffe5\015\uffe5\027\111\031\uffe5\032\uffe5" +
    "\001\002\000\016\002\uffdc\006\uffdc\015\uffdc\027\uffdc\031" +
    "\uffdc\032\uffdc\001\002\000\016\002\uffd5\006\uffd5\015\uffd5" +
    "\027\uffd5\031\uffd5\032\uffd5\001\002\000\016\002\uffd4\006" +
    "\uffd4\015\uffd4\027\uffd4\031\uffd4\032\uffd4\001\002\000\004" +
    "\027\111\001\002\000\016\002\uffd3\006\uffd3\015\uffd3\027" +
    "\uffd3\031\uffd3\032\uffd3\001\002\000\010\035\107\037\105" +
    "\040\104\001\002\000\012\005\112\035\uffda\037\uffda\040" +
    "\uffda\001\002\000\004\037\114\001\002\000\010\035\uffd9" +
    "\037\uffd9\040\uffd9\001\002\000\004\006\115\001\002\000" +
    "\010\035\uffd8\037\uffd8\040\uffd8\001\002\000\016\002\uffdb" +
    "\006\uffdb\015\uffdb\027\uffdb\031\uffdb\032\uffdb\001\002\000" +
    "\010\035\107\037\105\040\104\001\002\000\016\002\uffdd" +
    "\006\uffdd\015\uffdd\027\uffdd\031\uffdd\032\uffdd\001\002\000" +
    "\004\040\122\001\002\000\006\006\uffd6\042\uffd6\001\002" +
    "\000\006\006\125\042\124\001\002\000\004\040\126\001" +
    "\002\000\014\002\uffe4\006\uffe4\015\uffe4\031\uffe4\032\uffe4" +
    "\001\002\000\006\006\uffd7\042\uffd7\001\002\000\014\002" +
    "\uffe7\006\uffe7\015\uffe7\031\uffe7\032\uffe7\001\002\000\014" +
    "\002\uffe6\006\uffe6\015\uffe6\031\uffe6\032\uffe6\001\002\000" +
    "\014\005\050\030\057\036\035\044\053\045\055\001\002" +
    "\000\014\002\uffef\006\uffef\015\133\031\uffef\032\uffef\001" +
    "\002\000\014\005\050\030\057\036\035\044\053\045\055" +
    "\001\002\000\014\002\uffed\006\uffed\015\uffed\031\uffed\032" +
    "\uffed\001\002\000\014\002\uffe9\006\uffe9\015\uffe9\031\uffe9" +
    "\032\uffe9\001\002\000\006\006\137\031\131\001\002\000" +
    "\014\002\uffe8\006\uffe8\015\uffe8\031\uffe8\032\uffe8\001\002" +
    "" });

  public short[][] action_table() {return _action_table;}
  /**
   * Goto table: after a reduction, it gives the new state from the exposed state and the
   * nonterminal just produced.
   */
  protected final static short _reduce_table[][] = unpackFromStrings (new String[] {
    "\000\135\000\004\017\004\001\001\000\012\021\006\022" +
    "\012\023\011\024\007\001\001\000\002\001\001\000\002" +
    "\001\001\000\006\030\024\032\023\001\001\000\002\001" +
    "\001\000\002\001\001\000\002\001\001\000\002\001\001" +
    "\000\006\022\015\024\014\001\001\000\002\001\001\000" +
    "\002\001\001\000\002\001\001\000\002\001\001\000\002" +
    "\001\001\000\002\001\001\000\020\003\033\004\057\005" +
    "\055\015\050\016\060\026\053\027\051\001\001\000\002" +
    "\001\001\000\006\014\026\032\027\001\001\000\002\001" +
    "\001\000\002\001\001\000\002\001\001\000\012\003\033" +
    "\006\036\007\037\016\035\001\001\000\006\003\033\016" +
    "\046\001\001\000\006\003\033\016\045\001\001\000\002" +
    "\001\001\000\002\001\001\000\002\001\001\000\002\001" +
    "\001\000\002\001\001\000\010\003\033\006\041\016\035" +
    "\001\001\000\002\001\001\000\002\001\001\000\002\001" +
    "\001\000\002\001\001\000\002\001\001\000\002\001\001" +
    "\000\020\003\033\004\135\005\055\015\050\016\060\026" +
    "\053\027\051\001\001\000\002\001\001\000\002\001\001" +
    "\000\002\001\001\000\002\001\001\000\002\001\001\000" +
    "\002\001\001\000\014\003\033\005\134\015\050\016\060" +
    "\026\053\001\001\000\002\001\001\000\004\020\062\001" +
    "\001\000\002\001\001\000\010\003\033\011\126\016\127" +
    "\001\001\000\002\001\001\000\002\001\001\000\002\001" +
    "\001\000\002\001\001\000\010\010\102\011\105\012\101" +
    "\001\001\000\002\001\001\000\002\001\001\000\002\001" +
    "\001\000\002\001\001\000\002\001\001\000\002\001\001" +
    "\000\002\001\001\000\002\001\001\000\002\001\001\000" +
    "\004\013\116\001\001\000\002\001\001\000\002\001\001" +
    "\000\002\001\001\000\004\013\107\001\001\000\002\001" +
    "\001\000\004\011\115\001\001\000\004\031\112\001\001" +
    "\000\002\001\001\000\002\001\001\000\002\001\001\000" +
    "\002\001\001\000\002\001\001\000\004\011\117\001\001" +
    "\000\002\001\001\000\004\025\122\001\001\000\002\001" +
    "\001\000\002\001\001\000\002\001\001\000\002\001\001" +
    "\000\002\001\001\000\002\001\001\000\002\001\001\000" +
    "\016\003\033\005\055\015\050\016\060\026\053\027\131" +
    "\001\001\000\002\001\001\000\014\003\033\005\133\015" +
    "\050\016\060\026\053\001\001\000\002\001\001\000\002" +
    "\001\001\000\002\001\001\000\002\001\001" });

  public short[][] reduce_table() {return _reduce_table;}
  // instance of the action encapsulation class
  protected CUP$QueryParser$actions action_obj;
  // parse-action routine
  protected void init_actions ()
	{
	  // parse() calls this before reading any token, so do_action can only be used once parsing
	  // has started; the action object gets a back reference to this parser so it can reach the
	  // helpers below.
	  action_obj = new CUP$QueryParser$actions (this);
	}
//	Handle a parser reduce action by passing it to the action object.
public Symbol do_action ( int act_num, lr_parser parser, Stack stack,
			  int top) throws java.lang.Exception {
	// Every reduction goes through here; act_num selects the production, and the returned Symbol
	// is pushed in place of the popped right-hand side.
	return action_obj.CUP$QueryParser$do_action (act_num, parser, stack, top);
}
  /**
   * These four numbers must agree with the tables above and with the terminal numbers the scanner
   * emits; the runtime uses them to start the parse, accept at end of input and drive error
   * recovery.
   */
  public int start_state() {return 0;}
  public int start_production() {return 1;}
  public int EOF_sym() {return 0;}
  public int error_sym() {return 1;}

  /* user initialization */
public void user_init() throws Exception {
  ((QueryScanner)getScanner()).init();
}

/**
 * Tokens pass straight from the scanner to the driver with no filtering or lookahead buffering.
 */
public Symbol scan() throws Exception
{
  return getScanner().next_token();
}

  /**
   * Called once error recovery has failed. The runtime's report_fatal_error ends the parse by
   * throwing, so the catch below turns that into an Exception whose message names the offending
   * token where one is known.
   */
  public void unrecovered_syntax_error(Symbol cur_token) throws Exception {

    try {
      report_fatal_error(ServerTranslation.translate(122) + ": ", cur_token);
    }
    catch (Exception e) {
      // A token without a value has no text to quote, so the generic message 122 is used instead
      // of 123.
      if (cur_token.value != null) {
        throw new Exception(ServerTranslation.translate(123, new Object[]{cur_token.value.toString()}));
      }
      else {
        throw new Exception(ServerTranslation.translate(122));
      }
    }
  }

  /**
   * Rejects a wildcard operand: if the QueryNode's value is a Property whose text ends in ".*" (as
   * built by apply_property_2), the given message is thrown. For example "Doc.*" fails and
   * "Doc.title" passes. Literal operands are not Properties and always pass.
   */
  private static void check_wildcard(Symbol property, String errorMsg)
    throws Exception {

    QueryNode operand = (QueryNode)property.value;
    if  (operand.getValue() instanceof Property){
      String fieldName = ((Property)operand.getValue()).toString();
      if (fieldName.endsWith(".*"))
        throw new Exception(errorMsg);
    }
  }

  // Reduce helpers: each reads the right-hand-side symbols of its production
  // from the parse stack, the last symbol being on top.

  QueryNode apply_query() {
    // The result, where and order symbols sit at top-2, top-1 and top. done_parsing sets the flag
    // that makes the runtime's loop return after this reduction, so the GET node becomes the parse
    // result.
    int top = stack.size() - 1;
    Symbol whereExpr = (Symbol)stack.elementAt(top - 1);
    Symbol result = (Symbol)stack.elementAt(top - 2);
    Symbol orderClause = (Symbol)stack.elementAt(top);
    QueryNode left = (QueryNode)result.value;
    // An empty where clause reduces to a null value, so the GET node then has no right child.
    QueryNode right = (whereExpr != null) ? (QueryNode)whereExpr.value : null;
    String order = (orderClause != null) ? (String)orderClause.value : null;
    QueryNode query = new QueryNode(left, right, new Operator(Operator.OP_GET, order));
    done_parsing();
    return query;
  }

  /**
   * The where expression is the top symbol, so the single-symbol pass-through is reused.
   */
  QueryNode apply_where_expr_1() {
    return apply_expr_2();
  }

  /**
   * A null here means the query has no condition; apply_query treats the right child as absent.
   */
  QueryNode apply_where_expr_2() {
    return null;
  }

  /**
   * Returns the comma-joined field text built by the field_list helpers, which becomes the order
   * argument of the GET operator.
   */
  String apply_order_clause_1() {
    int top = stack.size() - 1;
    Symbol fieldList = (Symbol)stack.elementAt(top);
    return (String)fieldList.value;
  }

  String apply_order_clause_2() {
    return null;
  }

  /**
   * The list built so far is at top-2, below the comma. The new field on top is validated by
   * apply_field_list_2 before it is joined. For example, "Doc.title" and "Doc.date DESC" give
   * "Doc.title , Doc.date DESC".
   */
  String apply_field_list_1() throws Exception {
    int top = stack.size() - 1;
    Symbol fieldList = (Symbol)stack.elementAt(top - 2);
    return (String)fieldList.value + " , " + apply_field_list_2();
  }

  /**
   * Checks each order field against the queried result type. The result symbol is looked for four
   * slots below the field; if that slot holds a String rather than a QueryNode, it is taken two
   * slots further down. The type is the text before the first dot. For result "Doc.*" the type is
   * "Doc", so "Doc.title DESC" passes, while "Author.name DESC" fails with message 152 naming
   * "Author.name", the part before the first space.
   */
  String apply_field_list_2() throws Exception {
    int top = stack.size() - 1;
    Symbol field = (Symbol)stack.elementAt(top);
    Symbol result = (Symbol)stack.elementAt(top - 4);
    if (result.value instanceof String) {
      result = (Symbol)stack.elementAt(top - 6);
    }
    String resultStr = (String)((QueryNode)result.value).getValue();
    int dot = resultStr.indexOf('.');
    String resultType = (dot >= 0) ? resultStr.substring(0, dot) : resultStr;
    String fieldStr = (String)field.value;
    // order fields must belong to the queried result type
    if (!fieldStr.startsWith(resultType + ".")) {
      int space = fieldStr.indexOf(' ');
      String domain = (space >= 0) ? fieldStr.substring(0, space) : fieldStr;
      throw new Exception(ServerTranslation.translate(152, new Object[]{domain}));
    }
    return fieldStr;
  }

  /**
   * Ascending order leaves the field name without a suffix.
   */
  String apply_field_1() {
    return apply_field_3() + "";
  }

  /**
   * The " DESC" suffix follows a space, which is why apply_field_list_2 cuts at the first space
   * when it reports a bad field.
   */
  String apply_field_2() {
    return apply_field_3() + " DESC";
  }

  /**
   * The top QueryNode must hold a Property, otherwise the cast fails; its fieldName is the dotted
   * "Domain.identifier" text.
   */
  String apply_field_3() {
    int top = stack.size() - 1;
    Symbol property = (Symbol)stack.elementAt(top);
    Property p = (Property)((QueryNode)property.value).getValue();
    return p.fieldName;
  }

  /**
   * Wraps the top value, a String from the result object or the result field list, as a leaf node;
   * apply_field_list_2 later reads it back as a String.
   */
  QueryNode apply_result_1() {
    int top = stack.size() - 1;
    Symbol resultObject = (Symbol)stack.elementAt(top);
    return new QueryNode(null, null, resultObject.value);
  }

  /**
   * The object name is at top-2; appending ".*" selects all of its fields, so "Doc" becomes the
   * leaf "Doc.*".
   */
  QueryNode apply_result_2() {
    int top = stack.size() - 1;
    Symbol resultObject = (Symbol)stack.elementAt(top - 2);
    return new QueryNode(null, null, (String)resultObject.value + ".*");
  }

  QueryNode apply_result_3() {
    return apply_result_1();
  }

  /**
   * Every added field must start with the text before the first dot of the list so far. For
   * example, list "Doc.title" plus "Doc.date" gives "Doc.title,Doc.date", while "Author.name"
   * fails with message 153.
   */
  String apply_result_fields_1() throws Exception {
    int top = stack.size() - 1;
    Symbol resultField = (Symbol)stack.elementAt(top);
    Symbol resultFields = (Symbol)stack.elementAt(top - 2);
    int dot = ((String)resultFields.value).indexOf('.');
    // all result fields must share the same result object
    if (!((String)resultField.value).startsWith(((String)resultFields.value).substring(0, dot))) {
      throw new Exception(ServerTranslation.translate(153));
    }
    return (String)resultFields.value + "," + (String)resultField.value;
  }

  String apply_result_fields_2() {
    int top = stack.size() - 1;
    Symbol resultField = (Symbol)stack.elementAt(top);
    return (String)resultField.value;
  }

  /**
   * The object is at top-2 and the identifier on top, with the dot token between them; they are
   * joined as "Object.identifier".
   */
  String apply_result_field() {
    int top = stack.size() - 1;
    Symbol resultObject = (Symbol)stack.elementAt(top - 2);
    Symbol identifier = (Symbol)stack.elementAt(top);
    return (String)resultObject.value + "." + (String)identifier.value;
  }

  String apply_result_object() throws Exception {
    int top = stack.size() - 1;
    Symbol identifier = (Symbol)stack.elementAt(top);
    return (String)identifier.value;
  }

  /**
   * The left expression is at top-2 and the right term on top, so repeated ORs nest to the left: a
   * OR b OR c becomes ((a OR b) OR c).
   */
  QueryNode apply_expr_1() {
    int top = stack.size() - 1;
    Symbol term = (Symbol)stack.elementAt(top);
    Symbol expr = (Symbol)stack.elementAt(top - 2);
    QueryNode right = (QueryNode)term.value;
    QueryNode left = (QueryNode)expr.value;
    return new QueryNode(left, right, new Operator(Operator.OP_OR));
  }

  /**
   * Returns the top symbol's node unchanged; several single-symbol productions reuse it.
   */
  QueryNode apply_expr_2() {
    int top = stack.size() - 1;
    Symbol term = (Symbol)stack.elementAt(top);
    return (QueryNode)term.value;
  }

  /**
   * The same left-nested shape as OR. Because terms sit inside expressions, AND groups before OR:
   * a OR b AND c becomes (a OR (b AND c)).
   */
  QueryNode apply_term_1() {
    int top = stack.size() - 1;
    Symbol factor = (Symbol)stack.elementAt(top);
    Symbol term = (Symbol)stack.elementAt(top - 2);
    QueryNode right = (QueryNode)factor.value;
    QueryNode left = (QueryNode)term.value;
    return new QueryNode(left, right, new Operator(Operator.OP_AND));
  }

  QueryNode apply_term_2() {
    return apply_expr_2();
  }

  QueryNode apply_factor_1() {
    return apply_expr_2();
  }

  QueryNode apply_factor_2() {
    return apply_expr_2();
  }

  /**
   * The operand is the top symbol; the NOT node keeps it as the left child and has no right child.
   */
  QueryNode apply_factor_3() {
    int top = stack.size() - 1;
    Symbol primary = (Symbol)stack.elementAt(top);
    QueryNode left = (QueryNode)primary.value;
    QueryNode right = null;
    return new QueryNode(left, right, new Operator(Operator.OP_NOT));
  }

  /**
   * The inner expression sits between the two brackets at top-1. No node is added, so grouping
   * shows only in the shape of the tree.
   */
  QueryNode apply_sub_expr() {
    int top = stack.size() - 1;
    Symbol expr = (Symbol)stack.elementAt(top - 1);
    return (QueryNode)expr.value;
  }

  /**
   * A generic binary node built from three symbols: left operand, operator symbol and right
   * operand. The middle symbol's value must already be an Operator.
   */
  QueryNode apply_primary_1() {
    int top = stack.size() - 1;
    Symbol operand1 = (Symbol)stack.elementAt(top - 2);
    Symbol operand2 = (Symbol)stack.elementAt(top);
    Symbol op = (Symbol)stack.elementAt(top - 1);
    QueryNode left = (QueryNode)operand1.value;
    QueryNode right = (QueryNode)operand2.value;
    Operator value = (Operator)op.value;
    return new QueryNode(left, right, value);
  }

  /**
   * Compares two properties. Neither side may be a wildcard, and only the six ordering and
   * equality operators are accepted, so CONTAINS or LIKE between two properties fails with message
   * 154.
   */
  QueryNode apply_primary_2() throws Exception {
    int top = stack.size() - 1;
    Symbol property1 = (Symbol)stack.elementAt(top - 2);
    Symbol op = (Symbol)stack.elementAt(top - 1);
    Symbol property2 = (Symbol)stack.elementAt(top);
    check_wildcard(property1, "Wildcard field list is not allowed in this expression");
    check_wildcard(property2, "Wildcard field list is not allowed to the right of a relational operator");
    switch (((Operator)op.value).value()) {
      case Operator.OP_EQ:
      case Operator.OP_NE:
      case Operator.OP_LE:
      case Operator.OP_LT:
      case Operator.OP_GE:
      case Operator.OP_GT:
        return apply_primary_1();
      default:
        throw new Exception(ServerTranslation.translate(154));
    }
  }

  /**
   * The operator symbol's value is overwritten in place on the stack before apply_primary_1 reads
   * it, so the node is FINDS whatever Operator the symbol held. Only the left property is checked
   * for a wildcard.
   */
  QueryNode apply_primary_3() throws Exception {
    int top = stack.size() - 1;
    Symbol property = (Symbol)stack.elementAt(top - 2);
    check_wildcard(property, "Wildcard field list not supported for FINDS operator");
    Symbol op = (Symbol)stack.elementAt(top - 1);
    op.value = new Operator(Operator.OP_FINDS);
    return apply_primary_1();
  }

  /**
   * The property is at top-4 and the list at top-1, inside the brackets. The right leaf holds the
   * list text in brackets, for example ('a','b'), built by the string_list helpers.
   */
  QueryNode apply_primary_4() throws Exception {
    int top = stack.size() - 1;
    Symbol property = (Symbol)stack.elementAt(top - 4);
    check_wildcard(property, "Wildcard field list not supported for IN operator");
    Symbol stringList = (Symbol)stack.elementAt(top - 1);
    QueryNode left = (QueryNode)property.value;
    QueryNode right = new QueryNode(null, null, "(" + ((StringBuffer)stringList.value).toString() + ")");
    Operator value = new Operator(Operator.OP_IN);
    return new QueryNode(left, right, value);
  }

  /**
   * TRUE and FALSE literals become leaves holding Boolean values, with no operator.
   */
  QueryNode apply_primary_5() {
    return new QueryNode(null, null, new Boolean(true));
  }

  QueryNode apply_primary_6() {
    return new QueryNode(null, null, new Boolean(false));
  }

  /**
   * The property is at top-2, ahead of the two keyword tokens; the ISNULL node has only a left
   * child.
   */
  QueryNode apply_primary_7() throws Exception {
    int top = stack.size() - 1;
    Symbol property = (Symbol)stack.elementAt(top - 2);
    check_wildcard(property, "Wildcard field list not supported for IS NULL");
    QueryNode left = (QueryNode)property.value;
    QueryNode right = null;
    Operator value = new Operator(Operator.OP_ISNULL);
    return new QueryNode(left, right, value);
  }

  String apply_domain_object() {
    int top = stack.size() - 1;
    Symbol identifier = (Symbol)stack.elementAt(top);
    return (String)identifier.value;
  }

  /**
   * The domain object is at top-2 and the identifier on top; they are combined into a Property
   * such as "Doc.title" and wrapped as a leaf.
   */
  QueryNode apply_property_1() {
    int top = stack.size() - 1;
    Symbol identifier = (Symbol)stack.elementAt(top);
    Symbol domainObject = (Symbol)stack.elementAt(top - 2);
    Property property = new Property((String)domainObject.value + "." + (String)identifier.value);
    return new QueryNode(null, null, property);
  }

  /**
   * Builds the wildcard Property "Domain.*". check_wildcard rejects it inside relational, FINDS,
   * IN and IS NULL expressions.
   */
  QueryNode apply_property_2() {
    int top = stack.size() - 1;
    Symbol domainObject = (Symbol)stack.elementAt(top - 2);
    Property property = new Property((String)domainObject.value + "." + "*");
    return new QueryNode(null, null, property);
  }

  /**
   * Uses the binary layout of apply_primary_1, so chains of NEAR nest to the left, with the
   * earlier near expression as the left child.
   */
  QueryNode apply_near_expr_1() {
    return apply_primary_1();
  }

  QueryNode apply_near_expr_2() {
    return apply_expr_2();
  }

  QueryNode apply_first_near_expr() {
    return apply_primary_1();
  }

  Operator apply_near_operator_1() {
    return new Operator(Operator.OP_NEAR);
  }

  /**
   * The distance comes from apply_word_distance as an Integer on top of the stack and is unboxed
   * into the NEAR operator.
   */
  Operator apply_near_operator_2() {
    int top = stack.size() - 1;
    Symbol wordDistance = (Symbol)stack.elementAt(top);
    return new Operator(Operator.OP_NEAR, ((Integer)wordDistance.value).intValue());
  }

  /**
   * The number sits at top-1, between the two tokens that enclose it.
   */
  Integer apply_word_distance() {
    int top = stack.size() - 1;
    return (Integer)((Symbol)stack.elementAt(top - 1)).value;
  }

  /**
   * Appends to the StringBuffer held by the left symbol and returns that same buffer. Each item is
   * escaped by Query.escapeLiteral with the single quote as the quote character and then wrapped
   * in single quotes. For example, 'a' plus b gives 'a','b'.
   */
  StringBuffer apply_string_list_1() {
    int top = stack.size() - 1;
    Symbol operand1 = (Symbol)stack.elementAt(top - 2);
    Symbol operand2 = (Symbol)stack.elementAt(top);
    StringBuffer stringList = (StringBuffer)operand1.value;
    stringList.append(",'");
    stringList.append(telnebex.server.repository.mysql.Query.escapeLiteral((String)operand2.value, '\''));
    stringList.append("'");
    return stringList;
  }

  /**
   * Starts the list with the first quoted, escaped item; later items are added by
   * apply_string_list_1.
   */
  StringBuffer apply_string_list_2() {
    int top = stack.size() - 1;
    Symbol operand = (Symbol)stack.elementAt(top);
    return new StringBuffer("'" + telnebex.server.repository.mysql.Query.escapeLiteral((String)operand.value, '\'') + "'");
  }

  /**
   * Wraps the top value as a leaf in whatever type the scanner gave it; the other literal
   * productions reuse this.
   */
  QueryNode apply_literal_1() {
    int top = stack.size() - 1;
    Symbol operand = (Symbol)stack.elementAt(top);
    return new QueryNode(null, null, operand.value);
  }

  QueryNode apply_literal_2() {
    return apply_literal_1();
  }

  QueryNode apply_literal_3() {
    return apply_literal_1();
  }

  /**
   * Each relation production maps its keyword to an Operator; apply_primary_2 then limits which of
   * these may stand between two properties.
   */
  Operator apply_relation_1() {
    return new Operator(Operator.OP_CONTAINS);
  }

  Operator apply_relation_2() {
    return new Operator(Operator.OP_CONTAINSLEADING);
  }

  Operator apply_relation_3() {
    return new Operator(Operator.OP_STARTSWITH);
  }

  Operator apply_relation_4() {
    return new Operator(Operator.OP_ENDSWITH);
  }

  Operator apply_relation_5() {
    return new Operator(Operator.OP_GT);
  }

  Operator apply_relation_6() {
    return new Operator(Operator.OP_GE);
  }

  Operator apply_relation_7() {
    return new Operator(Operator.OP_LT);
  }

  Operator apply_relation_8() {
    return new Operator(Operator.OP_LE);
  }

  Operator apply_relation_9() {
    return new Operator(Operator.OP_EQ);
  }

  Operator apply_relation_10() {
    return new Operator(Operator.OP_NE);
  }

  Operator apply_relation_11() {
    return new Operator(Operator.OP_LIKE);
  }

}
