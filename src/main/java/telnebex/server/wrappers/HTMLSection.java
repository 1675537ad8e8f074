package telnebex.server.wrappers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class represents a part of the HTML template that is in a &lt;section&gt...&lt;/section&gt; section
 */
public class HTMLSection {

	public static final String ROOTSECTION = "root";

	// instance data
	String sectionName;
	Vector subsections = new Vector();
	Condition condition;

	public HTMLSection(String name, Condition condition) {
		this.sectionName = name;
		this.condition = condition;
	}


	/**
	 * get the value of an attribute.<br>
	 * this function assumes that the line is of the format<br>  
	 * TOKEN1 ... attribute=value ...
	 * @return value of the first attribute if there is one, the
	 * 			empty string otherwise
	 */
	public String getAttribute(String line, String attribute) {
		// '<', '>' and '=' count as whitespace and '"' quotes. For example, in <section name="row"
		// condition="x=1"> the name is "row" and the condition is "x=1", with the quoted '=' kept.
		// An unquoted numeric value yields null, since StreamTokenizer parses it as a number.
		StreamTokenizer st = getTokenizer(line);
		try {
			do {
				if (st.ttype == StreamTokenizer.TT_EOF)
					return "";
				st.nextToken();
			} while (!attribute.equals(st.sval));

			st.nextToken();
			return st.sval;

		} catch (IOException ex) {
			throw new RuntimeException("This exception in HTMLSection can't happen!");
		}
	}


	/**
	 * Reads lines up to the matching </section and stores them as alternating text strings and
	 * nested sections. A nested section consumes its own lines from the same reader by recursion.
	 * Tags are only seen at the start of a trimmed line, and the rest of a tag line is dropped.
	 * Every kept line is prefixed with a newline.
	 */
	public void addSubsections(BufferedReader input) throws IOException {

		String line;
		StringBuffer sb = new StringBuffer();
		line = input.readLine();
		while (line != null) {
			if (line.trim().startsWith("</section")) {
				// end of this subsection
				addTemplate(sb.toString());
				return;
			} else if (line.trim().startsWith("<section")) { // look for
															 // &lt;section...
				addTemplate(sb.toString());
				sb = new StringBuffer();
				String name = getAttribute(line, "name");
				String condition = getAttribute(line, "condition");

				HTMLSection newsection = new HTMLSection(name, new Condition(condition));
				subsections.add(newsection);
				newsection.addSubsections(input);
			} else {
				sb.append("\n" + line);
			}
			line = input.readLine();
		}
		// End of input without a closing tag, as at the root, keeps the pending text.
		addTemplate(sb.toString());
	}


	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return sectionName;
	}


	/**
	 * @return Returns the condition.
	 */
	public Condition getCondition() {
		return condition;
	}


	/**
	 * @return Returns the subsections.
	 */
	public Vector getSubsections() {
		return subsections;
	}


	public void addTemplate(String template) {
		subsections.add(template);
	}


	public void addSubsection(HTMLSection subsection) {
		subsections.add(subsection);
	}


	private StreamTokenizer getTokenizer(String text) {
		StreamTokenizer st = new StreamTokenizer(new StringReader(text));
		st.quoteChar('"');
		st.whitespaceChars('<', '>');
		st.whitespaceChars('=', '=');
		return st;
	}


	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		Iterator sections = getSubsections().iterator();
		while (sections.hasNext()) {
			Object o = sections.next();
			if (o instanceof String) {
				sb.append((String) o);
			} else {
				sb.append("<section name=" + ((HTMLSection) o).getName() + ">" + ((HTMLSection) o) + "<\\section>");
			}
		}
		return sb.toString();
	}

}
