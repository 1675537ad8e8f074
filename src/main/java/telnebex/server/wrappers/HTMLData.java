package telnebex.server.wrappers;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * A very simple model of data that can be put into an html table<br>
 * the model consists of:<br>
 * - a separated set of key-value pairs<br>
 * - a number of subcomponents (each being a table themselves)<br>
 * Every part has a name so it can be filtered
 * <p>
 * Use this class together with HTMLTemplate to generate a nice HTML page
 * from a simple XML description
 * @see HTMLTemplate
 */
public class HTMLData {

	// instance data
	Hashtable variables;
	String sectionName;
	HTMLData parent;
	Vector subSections;

	// Row number given as variable "rn" to the next added subsection;
	// it is increased with every added subsection
	int rowNumber = 1;

	/**
	 * Construct an HTMLData object, an empty root of a component tree
	 */
	public HTMLData() {
		// The root has no parent, so getParent returns null here.
		sectionName = "root";
		variables = new Hashtable();
		subSections = new Vector();
	}

	/**
	 * Construct an HTMLData object
	 * @param sectionName name of the component
	 * @param parent Parent HTMLData node
	 */
	public HTMLData(String sectionName, HTMLData parent) {
		this.sectionName = sectionName;
		this.parent = parent;
		variables = new Hashtable();
		subSections = new Vector();
	}


	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return sectionName;
	}

	/**
	 * @return Returns the subsections Vector.
	 */
	public Vector getComponents() {
		// The live vector is returned; changes to it change the tree.
		return subSections;
	}

	/**
	 * @return Returns the variables.
	 */
	public Hashtable getVariables() {
		return variables;
	}


	/**
	 * Add a variable to this object
	 * @param name
	 * @param value
	 */
	public void addVariable(String name, String value) {
		// Null names or values are skipped, because Hashtable rejects nulls.
		if (name != null && value != null) {
			variables.put(name, value);
		}
	}


	/**
	 * Add a subsection to this HTMLData
	 * @param name
	 * @return added section
	 */
	public HTMLData addSection(String name) {
		HTMLData childSection = new HTMLData(name, this);
		// Rows are numbered from 1 per parent across all children, whatever their names. For
		// example, the third added child gets rn "3".
		childSection.addVariable("rn", "" + rowNumber++);
		subSections.add(childSection);
		return childSection;
	}


	/**
	 * @return Returns the parent.
	 */
	public HTMLData getParent() {
		return parent;
	}

	
	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(sectionName);
		// print variables
		Iterator i = variables.keySet().iterator();
		while (i.hasNext()) {
			String name = (String) i.next();
			sb.append(" " + name + "=" + variables.get(name));
		}
		// print subcomponents
		sb.append("\n*");
		i = subSections.iterator();
		while (i.hasNext()) {
			sb.append("<");
			sb.append(i.next().toString());
			sb.append(">\n");
		}
		return sb.toString();
	}

}
