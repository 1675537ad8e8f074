package telnebex.server.repository;

/**
 * A class representing a property in a Query tree. Contains a field name.
 */

public class Property {

  public String fieldName;

  public boolean nonNull;

  public Property(String fName) {
    fieldName = fName;
  }

  public void setFieldName(String name) {
      fieldName = name;
  }

  public String toString() {
    return (fieldName != null) ? fieldName : "";
  }

  /**
   * Splits at the first dot. "a.b.c" gives table "a" and field "b.c". Without a dot, the table is
   * "" and the field is the whole name. A null fieldName throws here and in getField.
   */
  public String getTable() {
    int i = fieldName.indexOf(".");
    return (i>=0) ? fieldName.substring(0,i) : "";
  }

  public String getField() {
    int i = fieldName.indexOf(".");
    return (i>=0) ? fieldName.substring(i+1) : fieldName;
  }

}
