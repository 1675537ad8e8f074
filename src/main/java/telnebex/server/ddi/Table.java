package telnebex.server.ddi;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A database table of the DDI schema and the bean it stores; its fields keep the schema's order.
 */
public class Table {

	public String tablename;
	private String bean;
	private LinkedHashMap fields = new LinkedHashMap();

	public Table(String tablename, String bean) {
		this.tablename = tablename;
		this.bean = bean;
	}

	public String getTableName() {
		return tablename;
	}

	public void addField(Field field) {
		fields.put(field.getName(), field);
	}

	public Field getField(String name) {
		return (Field) fields.get(name);
	}

	/**
	 * The field names in the order they were added.
	 */
	public Iterator getFieldNames() {
		return fields.keySet().iterator();
	}
}
