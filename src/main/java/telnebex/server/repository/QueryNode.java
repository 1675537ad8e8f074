/*
 * Binary tree node of a parsed query. An operator node holds an Operator as value with its
 * operands as children; a leaf holds a Property, a literal such as a String, Integer,
 * GregorianCalendar or Boolean, or null. Nodes are mutable: set replaces all three fields in
 * place, which lets wildcard expansion rewrite a subtree without touching its parent. toString
 * renders the tree back to query text recursively. It brackets an OR operand under AND, and an OR
 * or AND operand under NOT.
 */
package telnebex.server.repository;

import java.util.GregorianCalendar;

/**
 * A class representing the nodes of the Query tree.
 */

public class QueryNode {

    QueryNode left;

    QueryNode right;

    Object value;

    public QueryNode(QueryNode l, QueryNode r, Object value) {
        left = l;
        right = r;
        this.value = value;
    }

    public void set(QueryNode l, QueryNode r, Object value) {
        left = l;
        right = r;
        this.value = value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public QueryNode getLeft() {
        return left;
    }

    public QueryNode getRight() {
        return right;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Chooses a layout by value type; each branch writes children and value separated by single
     * spaces.
     */
    public String toString() {

      StringBuffer buffer = new StringBuffer();
      if (value != null) {
        if (value instanceof Property) {
          if (left != null)
            buffer.append(left.toString() + " ");
          buffer.append(value.toString());
          if (right != null)
            buffer.append(" " + right.toString());
        } else if (value instanceof String) {
          if (left != null)
            buffer.append(left.toString() + " ");
          // String literals are wrapped in single quotes.
          buffer.append("'" + value.toString() + "'");
          if (right != null)
            buffer.append(" " + right.toString());
        } else if (value instanceof Operator &&
                   ((Operator)value).value() == Operator.OP_GET){
          // GET prints as "GET <left> WHERE <right>", with WHERE appended even when there is no
          // right child.
          buffer.append(value.toString());
          if (left != null)
            buffer.append(" " + left.toString());
          buffer.append(" WHERE");
          if (right != null)
            buffer.append(" " + right.toString());
        } else if (value instanceof Operator &&
                   ((Operator)value).value() == Operator.OP_NOT) {
          buffer.append(value.toString());
          if (left != null) {
            String leftStr = left.toString();
            // The operand is bracketed when its text contains " OR " or " AND ", e.g. "NOT (a = 1
            // OR b = 2)".
            if (leftStr.indexOf(" OR ") >= 0 || leftStr.indexOf(" AND ") >= 0)
              leftStr = "(" + leftStr + ")";
            buffer.append(" " + leftStr);
          }
          if (right != null)
            buffer.append(" " + right.toString());
        } else if (value instanceof GregorianCalendar) {
          buffer.append(((GregorianCalendar)value).get(GregorianCalendar.YEAR));
          buffer.append('/');
          // Calendar months are zero-based, so one is added, and a calendar for day 5 of month
          // index 0 in 1900 prints "1900/1/5".
          buffer.append(((GregorianCalendar)value).get(GregorianCalendar.MONTH) + 1);
          buffer.append('/');
          buffer.append(((GregorianCalendar)value).get(GregorianCalendar.DAY_OF_MONTH));
          if (left != null)
            buffer.append(" " + left.toString());
          if (right != null)
            buffer.append(" " + right.toString());
        } else if (value instanceof Operator &&
                   ((Operator)value).value() == Operator.OP_AND) {
          if (left != null) {
            // Records where the left text starts so the opening bracket can be inserted there once
            // the text is known. Example: AND(OR(a = 1, b = 2), c = 3) prints "(a = 1 OR b = 2)
            // AND c = 3".
            int i = buffer.length();
            buffer.append(left.toString());
	      String leftStr = buffer.toString().substring(i);
            if (leftStr != null && leftStr.indexOf(" OR ") >= 0) {
              buffer.insert(i, "(");
              buffer.append(")");
            }
            buffer.append(" ");
	  }
          buffer.append(value.toString());
          if (right != null) {
	    buffer.append(" ");
            int i = buffer.length();
            buffer.append(right.toString());
	    String rightStr = buffer.toString().substring(i);
            if (rightStr != null && rightStr.indexOf(" OR ") >= 0) {
              buffer.insert(i, "(");
              buffer.append(")");
            }
          }
        } else {
          // Other operators print infix, e.g. "x = 1"; OR never brackets its children.
          if (left != null)
            buffer.append(left.toString() + " ");
          buffer.append(value.toString());
          if (right != null)
            buffer.append(" " + right.toString());
        }
      } else {
        // A node without a value prints the word null between its children.
        if (left != null)
          buffer.append(left.toString() + " ");
        buffer.append("null");
        if (right != null)
          buffer.append(" " + right.toString());
      }

      return buffer.toString();
    }

}
