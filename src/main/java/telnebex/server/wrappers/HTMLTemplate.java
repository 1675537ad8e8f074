package telnebex.server.wrappers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class holds a template to beautify a HTMLData tree<br>
 */
public class HTMLTemplate {

	// instance variables

	// The delimiter that identifies variables fields
	char		delim		= '@';
	// The root section
	HTMLSection	rootSection;

	private static Log logger = LogFactory.getLog(HTMLTemplate.class);

	/**
	 * Create an HTMLTemplate from a file
	 * @param filename Name of the file to read the template from
	 */
	public HTMLTemplate(String filename) throws Exception{
		try {
			File f = new File(filename);
			BufferedReader br = new BufferedReader(new FileReader(f));
			try {
				rootSection = getRootSection(br);
			} finally {
				br.close();
			}
		} catch (IOException ex) {
			throw new Exception("Error reading html section:" + ex.getMessage());
		}
	}


	/**
	 * Create an HTMLTemplate from a stream
	 * @param input Stream to read the template from
	 */
	public HTMLTemplate(InputStream input) throws Exception{
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(input));
			rootSection = getRootSection(br);
		} catch (IOException ex) {
			throw new Exception("Error reading html section:" + ex.getMessage());
		}
	}


	private HTMLSection getRootSection(BufferedReader br) throws IOException {
		// The root condition is empty, so it always holds.
		HTMLSection rootSection = new HTMLSection("root", new Condition());
		rootSection.addSubsections(br);
		return rootSection;
	}


	/**
	 * Create an HTMLTemplate as tree of HTMLSection
	 */
	public HTMLTemplate(HTMLSection section) {
		this.rootSection = section;
	}


	/**
	 * Create an empty HTMLTemplate. This one will do nothing when asked to<br>
	 * fill a table. This constructor can be used when a HTMLTemplate is to
	 * be constructed in another way
	 */
	public HTMLTemplate() {}


	/**
	 * Use this rootSection for this template
	 */
	public void setRootSection(HTMLSection rootSection) {
		this.rootSection = rootSection;
	}


	/**
	 * @return the current root section
	 */
	public HTMLSection getRootSection() {
		return rootSection;
	}


	/**
	 * Set the delimiter character that is used in templates to delimit variable names
	 * from template text
	 * @param delimiter
	 */
	public void setDelimiter(char delimiter) {
		this.delim = delimiter;
	}


	/**
	 * Fill this template with data and write the result
	 * 
	 * @param component
	 *            Data to fill the template with
	 * @param os
	 *            Stream to write the result to
	 */
	public void fill(HTMLData component, OutputStream os) {
		// Text is encoded with the platform default charset.
		fill(rootSection, component, new PrintStream(os));
	}


	protected void fill(HTMLSection section, HTMLData component, PrintStream out) {
		fill(section, component, new Stack(), out);
	}


	/**
	 * The component's variables are pushed for the duration of this section and popped afterwards.
	 * Nested sections therefore see every enclosing level.
	 */
	protected void fill(HTMLSection section, HTMLData component, Stack variableStack, PrintStream out) {
		Iterator sections = section.getSubsections().iterator();
		variableStack.push(component.getVariables());

		while (sections.hasNext()) {
			Object o = sections.next();

			if (o instanceof String) {
				out.print(fillTemplate((String) o, variableStack));
			} else {
				fillSubsection((HTMLSection) o, component, variableStack, out);
			}
		}

		variableStack.pop();
	}


	private void fillSubsection(HTMLSection subsection, HTMLData component, Stack variableStack, PrintStream out) {
		Iterator components = component.getComponents().iterator();

		// An unnamed section is rendered once against the current component. A named section is
		// rendered once for every child of that name. The condition is checked before the child's
		// variables are pushed, so it only sees the enclosing levels.
		if (subsection.getName().equals("") && subsection.getCondition().satisfiedBy(variableStack)) {
			// filter on a text String is assumed to be true if the
			// condition is satisfied
			fill(subsection, component, variableStack, out);
		} else {
			while (components.hasNext()) {
				HTMLData subcomponent = (HTMLData) components.next();
				if (subsection.getName().equals(subcomponent.getName()))
					if (subsection.getCondition().satisfiedBy(variableStack)) {
						fill(subsection, subcomponent, variableStack, out);
					}
			}
		}
	}


	/**
	 * Fill a template for a table row
	 * 
	 * @param template
	 *            Template to process
	 * @return The template, filled with variables
	 */
	private String fillTemplate(String template, Stack variableStack) {

		// Letters and digits form words, and the text between two delimiters is a variable name.
		// Every other character, whitespace included, is copied one by one. For example, "Row
		// @rn@:" with rn=3 gives "Row 3:". The delimiter is read when the tokenizer is built, so
		// setDelimiter affects later fills.
		StreamTokenizer st = getTokenizer(template);
		StringBuffer sb = new StringBuffer();

		nextToken(st);
		while (st.ttype != StreamTokenizer.TT_EOF) {
			if (st.ttype == StreamTokenizer.TT_WORD) {
				sb.append(st.sval);
			} else if (st.ttype == delim) {
				sb.append(get(st.sval, variableStack));
			} else {
				sb.append((char) st.ttype);
			}

			nextToken(st);
		}

		return sb.toString();
	}


	/**
	 * Get a variable from the current context. First the table on top of
	 * the stack (the current row) is searched. If nothing is found
	 * there, the tables below it are searched.
	 */
	private String get(String name, Stack variableStack) {
		// The innermost level wins, so a child's variable hides a parent's variable of the same
		// name. An unknown name gives "".
		ListIterator i = variableStack.listIterator();

		while (i.hasNext())
			// go to top of stack
			i.next();

		while (i.hasPrevious()) {
			// now walk down every level to the bottom
			Hashtable variables = (Hashtable) i.previous();
			String result = (String) variables.get(name);
			if (result != null)
				return result;
		}

		// variable name not found ...
		return "";
	}


	/**
	 * Wrapper around Streamtokenizer to make life easy
	 */
	private void nextToken(StreamTokenizer st) {
		try {
			st.nextToken();
		} catch (IOException ex) {
			// can't occur because the streamtokenizer is only constructed
			// from a string
			logger.debug("impossible error in HTMLRowTemplate!");
		}
	}


	/**
	 * Construct a stream tokenizer to parse a template string
	 */
	private StreamTokenizer getTokenizer(String template) {
		StreamTokenizer st = new StreamTokenizer(new StringReader(template));
		// resetSyntax makes every character ordinary, so whitespace and punctuation survive the
		// round trip.
		st.resetSyntax();
		st.wordChars('a', 'z');
		st.wordChars('0', '9');
		st.wordChars('A', 'Z');
		st.quoteChar(delim);
		return st;
	}

}
