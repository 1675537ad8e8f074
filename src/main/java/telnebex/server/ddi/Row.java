package telnebex.server.ddi;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class represents a single row in a DBTable.  It mainains a Hashtable of
 * fields and their values, the field names are case insensitive.  The ID field
 * is the key per row so can't be null.
 */
public class Row {

    /** Hashtable of fields */
    Hashtable properties;

    /**
     * Creates a Row representation.
     * @param ID The ID of the row (also set as the ID field) the id can't be
     * null because it is the key for the row.
     */
    public Row(String ID) {
        properties = new Hashtable();
        // The ID is stored under "id". Hashtable rejects null values, so a null ID throws
        // NullPointerException.
        this.setProperty("id", ID);
    }

    /**
     * Sets a property.
     * @param property The name of the property(case insensitive).
     * @param value The value of the property.  If the property is assigned a
     * Row as its value the property name is appended with ID otherwise the
     * assignment is irrelevant of its type e.g. a String value and a Long value
     * can be assigned for the same property in a row.
     */
    public void setProperty(String property, Object value) {
        // For a Row value the key gets an "ID" suffix. Setting "study" to a Row stores it under
        // "studyid", so getProperty("study") returns null.
        if(value instanceof Row) {
            property = property + "ID";
        }
        // Keys are lowercased to make lookups case-insensitive. A null value throws
        // NullPointerException.
        this.properties.put(property.toLowerCase(), value);
    }

    /**
     * Gets the value of the property.
     * @param property The name of the property.
     * @return The value of the property.
     */
    public Object getProperty(String property) {
        return this.properties.get(property.toLowerCase());
    }

    /**
     * Gets the ID of the row.
     * @return ID The ID of the row.
     */
    public String getID() {
        // Throws ClassCastException if "id" was later set to a value that is not a String.
        return (String) this.properties.get("id");
    }

    /**
     * Gets the type of the Row
     * @return
     */
    public String getType() {
        return (String) this.properties.get("type");
    }

    public void setType(String type) {
        this.setProperty("type", type);
    }

    /**
     * Gets the internal property hashtable used by the class.
     * @return The Hashtable of populated row values.
     */
    public Hashtable getProperties() {
        // This is the live table, so changes made through it change the row.
        return this.properties;
    }

    /**
     * Returns a string representation of the object.
     * @return The string of the form:
     * <p>Field Name: Field Value[<lf>]</p>
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Hashtable key order is not defined, so the field order in the output can vary.
        Enumeration e = this.properties.keys();
        while(e.hasMoreElements()) {
            String field = (String) e.nextElement();
            String value = this.properties.get(field).toString();
            sb.append(field + ": " + value + "\n");
        }
        return sb.toString();
    }

}
