package telnebex.server.ddi;

/**
 * A column of a schema Table: its name and its SQL type as the schema gives it (dtype).
 */
public class Field {

	private String name;
	private String type;

	public Field(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}
}
