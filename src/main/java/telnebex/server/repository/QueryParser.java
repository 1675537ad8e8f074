package telnebex.server.repository;

import java.util.Stack;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

import telnebex.server.translation.ServerTranslation;

public class QueryParser extends lr_parser {

  public QueryParser ()
    {
    }

  public QueryParser ( Scanner s )
    {
	super ( s );
    }
  protected final static short _production_table[][] = unpackFromStrings (new String[] { "" });
  public short[][] production_table() {return _production_table;}
  protected final static short _action_table[][] = unpackFromStrings (new String[] { "" });

  public short[][] action_table() {return _action_table;}
  protected final static short _reduce_table[][] = unpackFromStrings (new String[] { "" });

  public short[][] reduce_table() {return _reduce_table;}
  // instance of the action encapsulation class
  protected CUP$QueryParser$actions action_obj;
  // parse-action routine
  protected void init_actions ()
	{
	  action_obj = new CUP$QueryParser$actions (this);
	}
//	Handle a parser reduce action by passing it to the action object.
public Symbol do_action ( int act_num, lr_parser parser, Stack stack,
			  int top) throws java.lang.Exception {
	return action_obj.CUP$QueryParser$do_action (act_num, parser, stack, top);
}
  public int start_state() {return 0;}
  public int start_production() {return 1;}
  public int EOF_sym() {return 0;}
  public int error_sym() {return 1;}

  /* user initialization */
public void user_init() throws Exception {
  ((QueryScanner)getScanner()).init();
}

public Symbol scan() throws Exception
{
  Symbol result = getScanner().next_token();

  return result;
}

  public void unrecovered_syntax_error(Symbol cur_token) throws Exception {

    try {
      report_fatal_error(ServerTranslation.translate(122) + ": ", cur_token);
    }
    catch (Exception e) {
      if (cur_token.value != null) {
        throw new Exception(ServerTranslation.translate(123, new Object[]{cur_token.value.toString()}));
      }
      else {
        throw new Exception(ServerTranslation.translate(122));
      }
    }
  }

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
    int top = stack.size() - 1;
    Symbol whereExpr = (Symbol)stack.elementAt(top - 1);
    Symbol result = (Symbol)stack.elementAt(top - 2);
    Symbol orderClause = (Symbol)stack.elementAt(top);
    QueryNode left = (QueryNode)result.value;
    QueryNode right = (whereExpr != null) ? (QueryNode)whereExpr.value : null;
    String order = (orderClause != null) ? (String)orderClause.value : null;
    QueryNode query = new QueryNode(left, right, new Operator(1, order));
    done_parsing();
    return query;
  }

  QueryNode apply_where_expr_1() {
    return apply_expr_2();
  }

  QueryNode apply_where_expr_2() {
    return null;
  }

  String apply_order_clause_1() {
    int top = stack.size() - 1;
    Symbol fieldList = (Symbol)stack.elementAt(top);
    return (String)fieldList.value;
  }

  String apply_order_clause_2() {
    return null;
  }

  String apply_field_list_1() throws Exception {
    int top = stack.size() - 1;
    Symbol fieldList = (Symbol)stack.elementAt(top - 2);
    return (String)fieldList.value + " , " + apply_field_list_2();
  }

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

  String apply_field_1() {
    return apply_field_3() + "";
  }

  String apply_field_2() {
    return apply_field_3() + " DESC";
  }

  String apply_field_3() {
    int top = stack.size() - 1;
    Symbol property = (Symbol)stack.elementAt(top);
    Property p = (Property)((QueryNode)property.value).getValue();
    return p.fieldName;
  }

  QueryNode apply_result_1() {
    int top = stack.size() - 1;
    Symbol resultObject = (Symbol)stack.elementAt(top);
    return new QueryNode(null, null, resultObject.value);
  }

  QueryNode apply_result_2() {
    int top = stack.size() - 1;
    Symbol resultObject = (Symbol)stack.elementAt(top - 2);
    return new QueryNode(null, null, (String)resultObject.value + ".*");
  }

  QueryNode apply_result_3() {
    return apply_result_1();
  }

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

  QueryNode apply_expr_1() {
    int top = stack.size() - 1;
    Symbol term = (Symbol)stack.elementAt(top);
    Symbol expr = (Symbol)stack.elementAt(top - 2);
    QueryNode right = (QueryNode)term.value;
    QueryNode left = (QueryNode)expr.value;
    return new QueryNode(left, right, new Operator(3));
  }

  QueryNode apply_expr_2() {
    int top = stack.size() - 1;
    Symbol term = (Symbol)stack.elementAt(top);
    return (QueryNode)term.value;
  }

  QueryNode apply_term_1() {
    int top = stack.size() - 1;
    Symbol factor = (Symbol)stack.elementAt(top);
    Symbol term = (Symbol)stack.elementAt(top - 2);
    QueryNode right = (QueryNode)factor.value;
    QueryNode left = (QueryNode)term.value;
    return new QueryNode(left, right, new Operator(2));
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

  QueryNode apply_factor_3() {
    int top = stack.size() - 1;
    Symbol primary = (Symbol)stack.elementAt(top);
    QueryNode left = (QueryNode)primary.value;
    QueryNode right = null;
    return new QueryNode(left, right, new Operator(5));
  }

  QueryNode apply_sub_expr() {
    int top = stack.size() - 1;
    Symbol expr = (Symbol)stack.elementAt(top - 1);
    return (QueryNode)expr.value;
  }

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

  QueryNode apply_primary_2() throws Exception {
    int top = stack.size() - 1;
    Symbol property1 = (Symbol)stack.elementAt(top - 2);
    Symbol op = (Symbol)stack.elementAt(top - 1);
    Symbol property2 = (Symbol)stack.elementAt(top);
    check_wildcard(property1, "Wildcard field list is not allowed in this expression");
    check_wildcard(property2, "Wildcard field list is not allowed to the right of a relational operator");
    switch (((Operator)op.value).value()) {
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
        return apply_primary_1();
      default:
        throw new Exception(ServerTranslation.translate(154));
    }
  }

  QueryNode apply_primary_3() throws Exception {
    int top = stack.size() - 1;
    Symbol property = (Symbol)stack.elementAt(top - 2);
    check_wildcard(property, "Wildcard field list not supported for FINDS operator");
    Symbol op = (Symbol)stack.elementAt(top - 1);
    op.value = new Operator(15);
    return apply_primary_1();
  }

  QueryNode apply_primary_4() throws Exception {
    int top = stack.size() - 1;
    Symbol property = (Symbol)stack.elementAt(top - 4);
    check_wildcard(property, "Wildcard field list not supported for IN operator");
    Symbol stringList = (Symbol)stack.elementAt(top - 1);
    QueryNode left = (QueryNode)property.value;
    QueryNode right = new QueryNode(null, null, "(" + ((StringBuffer)stringList.value).toString() + ")");
    Operator value = new Operator(18);
    return new QueryNode(left, right, value);
  }

  QueryNode apply_primary_5() {
    return new QueryNode(null, null, new Boolean(true));
  }

  QueryNode apply_primary_6() {
    return new QueryNode(null, null, new Boolean(false));
  }

  QueryNode apply_primary_7() throws Exception {
    int top = stack.size() - 1;
    Symbol property = (Symbol)stack.elementAt(top - 2);
    check_wildcard(property, "Wildcard field list not supported for IS NULL");
    QueryNode left = (QueryNode)property.value;
    QueryNode right = null;
    Operator value = new Operator(21);
    return new QueryNode(left, right, value);
  }

  String apply_domain_object() {
    int top = stack.size() - 1;
    Symbol identifier = (Symbol)stack.elementAt(top);
    return (String)identifier.value;
  }

  QueryNode apply_property_1() {
    int top = stack.size() - 1;
    Symbol identifier = (Symbol)stack.elementAt(top);
    Symbol domainObject = (Symbol)stack.elementAt(top - 2);
    Property property = new Property((String)domainObject.value + "." + (String)identifier.value);
    return new QueryNode(null, null, property);
  }

  QueryNode apply_property_2() {
    int top = stack.size() - 1;
    Symbol domainObject = (Symbol)stack.elementAt(top - 2);
    Property property = new Property((String)domainObject.value + "." + "*");
    return new QueryNode(null, null, property);
  }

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
    return new Operator(14);
  }

  Operator apply_near_operator_2() {
    int top = stack.size() - 1;
    Symbol wordDistance = (Symbol)stack.elementAt(top);
    return new Operator(14, ((Integer)wordDistance.value).intValue());
  }

  Integer apply_word_distance() {
    int top = stack.size() - 1;
    return (Integer)((Symbol)stack.elementAt(top - 1)).value;
  }

  StringBuffer apply_string_list_1() {
    int top = stack.size() - 1;
    Symbol operand1 = (Symbol)stack.elementAt(top - 2);
    Symbol operand2 = (Symbol)stack.elementAt(top);
    StringBuffer stringList = (StringBuffer)operand1.value;
    stringList.append(",'");
    stringList.append((String)operand2.value);
    stringList.append("'");
    return stringList;
  }

  StringBuffer apply_string_list_2() {
    int top = stack.size() - 1;
    Symbol operand = (Symbol)stack.elementAt(top);
    return new StringBuffer("'" + (String)operand.value + "'");
  }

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

  Operator apply_relation_1() {
    return new Operator(12);
  }

  Operator apply_relation_2() {
    return new Operator(13);
  }

  Operator apply_relation_3() {
    return new Operator(16);
  }

  Operator apply_relation_4() {
    return new Operator(17);
  }

  Operator apply_relation_5() {
    return new Operator(11);
  }

  Operator apply_relation_6() {
    return new Operator(10);
  }

  Operator apply_relation_7() {
    return new Operator(9);
  }

  Operator apply_relation_8() {
    return new Operator(8);
  }

  Operator apply_relation_9() {
    return new Operator(6);
  }

  Operator apply_relation_10() {
    return new Operator(7);
  }

  Operator apply_relation_11() {
    return new Operator(20);
  }

}
