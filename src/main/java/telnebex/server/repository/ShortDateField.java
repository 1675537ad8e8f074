package telnebex.server.repository;

/**
 * A class representing a shortdate field in a Query tree.
 * Contains a field name.
 */

public class ShortDateField  {

  String fieldExpr;

  /**
   * Keeps the field expression text as given. toString prints "" for null.
   */
  public ShortDateField(String s) {
    this.fieldExpr = s;
  }

  public String toString() {
    return (fieldExpr != null) ? fieldExpr : "";
  }

}
