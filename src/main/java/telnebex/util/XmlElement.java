package telnebex.util;

/**
 * Display information for one DTD element.
 */
public class XmlElement {

	private String label;

	public XmlElement(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
