package telnebex.util;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of an XmlTree: an element with its text, or an attribute with its value. The attributes
 * of an element are the children of its child node named "attr".
 */
public class XmlNode extends DefaultMutableTreeNode {

	private static final long serialVersionUID = 1L;

	private String name;
	private String content;
	private boolean isAttribute;
	private DTDTable table;

	public XmlNode(String name, String content, boolean isAttribute, DTDTable table) {
		this.name = name;
		this.content = content;
		this.isAttribute = isAttribute;
		this.table = table;
	}

	public String getContent() {
		return content;
	}

	/**
	 * The value of the attribute attr of this element, "" if it has none.
	 */
	public String getValueOfAttributeTagged(String attr) {
		for (Enumeration e = children(); e.hasMoreElements();) {
			XmlNode child = (XmlNode) e.nextElement();
			if (child.isAttribute && "attr".equals(child.name)) {
				for (Enumeration a = child.children(); a.hasMoreElements();) {
					XmlNode attribute = (XmlNode) a.nextElement();
					if (attr.equals(attribute.name))
						return attribute.content;
				}
			}
		}
		return "";
	}

	/**
	 * The label the DTD table gives the tag, or the tag itself.
	 */
	public String toString() {
		return table != null ? table.getLabel(name) : name;
	}
}
