/*
 * Wraps one integer operator code, one of the OP_ constants, for a node of the query tree. It also
 * carries optional extras: a word distance, an order list string, and a vector of tables set after
 * construction. The three constructors differ only in which extra they fill. toString renders the
 * code as a keyword or comparison symbol and appends the distance when it is positive.
 */
package telnebex.server.repository;

import java.util.Vector;

/**
 * A class representing an operator in a Query tree.
 */

public class Operator {

  /**
   * Codes are plain ints compared by value in switch statements here and in Query, so each
   * constant must stay distinct.
   */
  public final static int OP_GET				= 1;
  public final static int OP_AND				= 2;
  public final static int OP_OR	  			= 3;
  public final static int OP_XOR				= 4;
  public final static int OP_NOT				= 5;
  public final static int OP_EQ				= 6;
  public final static int OP_NE				= 7;
  public final static int OP_LE				= 8;
  public final static int OP_LT				= 9;
  public final static int OP_GE				= 10;
  public final static int OP_GT				= 11;
  public final static int OP_CONTAINS			= 12;
  public final static int OP_CONTAINSLEADING	= 13;
  public final static int OP_NEAR				= 14;
  public final static int OP_FINDS			= 15;
  public final static int OP_STARTSWITH		= 16;
  public final static int OP_ENDSWITH			= 17;
  public final static int OP_IN				= 18;
  public final static int OP_UNION			= 19;
  public final static int OP_LIKE			    = 20;
  public final static int OP_ISNULL			    = 21;

  private int op;

  /**
   * Stays 0 unless the two-int constructor sets it; only a positive value shows up in toString.
   */
  private int wordDistance;

  private String orderList;

  private Vector tables;

  public Operator(int i) {
    op = i;
    wordDistance = 0;
  }

  public Operator(int i, int distance) {
    op = i;
    wordDistance = distance;
  }

  public Operator(int i, String order) {
    op = i;
    orderList = order;
  }

  public int value() {
    return op;
  }

  /**
   * Returns a fresh boxed copy of the distance on each call.
   */
  public Integer getWordDistance() {
    return new Integer(wordDistance);
  }

  public String getOrderList() {
    return orderList;
  }

  public Vector getTables() {
    return tables;
  }

  public void setTables(Vector tables) {
    this.tables = tables;
  }

  /**
   * Any code without a case yields an empty label. A positive distance is appended after a space,
   * e.g. new Operator(OP_NEAR, 3) prints "NEAR 3".
   */
  public String toString() {
    String str;
    switch (op) {
      case OP_GET				: str = "GET"; break;
      case OP_AND				: str = "AND"; break;
      case OP_OR				: str = "OR"; break;
      case OP_XOR				: str = "XOR"; break;
      case OP_NOT				: str = "NOT"; break;
      case OP_EQ				: str = "="; break;
      case OP_NE				: str = "!="; break;
      case OP_LE				: str = "<="; break;
      case OP_LT				: str = "<"; break;
      case OP_GE				: str = ">="; break;
      case OP_GT				: str = ">"; break;
      case OP_CONTAINS			: str = "CONTAINS"; break;
      case OP_CONTAINSLEADING	: str = "CONTAINSLEADING"; break;
      case OP_NEAR				: str = "NEAR"; break;
      case OP_FINDS			: str = "FINDS"; break;
      case OP_STARTSWITH		: str = "STARTSWITH"; break;
      case OP_ENDSWITH			: str = "ENDSWITH"; break;
      case OP_UNION				: str = "UNION"; break;
      case OP_LIKE				: str = "LIKE"; break;
      default					: str = ""; break;
    }
    if (wordDistance > 0) {
      str = str + " " + wordDistance;
    }
    return str;
  }

}
