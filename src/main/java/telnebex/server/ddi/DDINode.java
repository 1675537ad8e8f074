package telnebex.server.ddi;

import java.util.Hashtable;
import java.util.Iterator;

import org.xml.sax.Attributes;

/**
 * One element of a DDI file as the parser hands it on: its path of nested tags (e.g.
 * "&lt;codeBook&gt;&lt;stdyDscr&gt;"), name, text and attributes.
 */
public class DDINode {

	public String path;
	public Hashtable attributes = new Hashtable();
	private String name = "";
	private String text = "";

	public DDINode(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Copies the attributes, since the parser reuses its Attributes object.
	 */
	public void setAttributes(Attributes attrs) {
		attributes = new Hashtable();
		if (attrs != null)
			for (int i = 0; i < attrs.getLength(); i++)
				attributes.put(attrs.getQName(i), attrs.getValue(i));
	}

	/**
	 * The attribute's value, or null.
	 */
	public String getAttribute(String name) {
		return (String) attributes.get(name);
	}

	/**
	 * The attribute names.
	 */
	public Iterator getAttributes() {
		return attributes.keySet().iterator();
	}
}
