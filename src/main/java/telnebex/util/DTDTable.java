package telnebex.util;

/**
 * Display information for the elements of a DTD, by tag name.
 */
public interface DTDTable {

	public XmlElement getElement(String tag);

	public String getLabel(String tag);
}
