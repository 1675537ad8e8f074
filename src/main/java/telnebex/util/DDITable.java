/*
 * Loads every key of the "common/alias" resource bundle once at construction, stores an XmlElement
 * built from each key's translation, and answers element and label lookups by the lower-cased tag.
 * An unknown tag yields null from getElement and the tag itself from getLabel.
 */
package telnebex.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

import telnebex.util.translation.Translation;

public class DDITable implements DTDTable {

    Hashtable ht = new Hashtable();
    
    // Loads the tag aliases from the common/alias bundle
    public DDITable() {
	ResourceBundle resource = 
	    Translation.getResourceBundle("common/alias"); 
	for (Enumeration enume = resource.getKeys();enume.hasMoreElements();) {
 	    String key =(String)enume.nextElement();
	    ht.put(
		   key,
		   new XmlElement(
				  Translation.translate(key, "common/alias")));			  
	}
    
    }

    //I return element
    @Override
    public XmlElement getElement(String tag) {
	// Keys are stored as the bundle returns them, so a tag matches only a key that is already
	// lower case; a null tag throws NullPointerException.
	return (XmlElement)ht.get(tag.toLowerCase());
    }
    
    //I return label
    @Override
    public String getLabel(String tag) {
	XmlElement e = ((XmlElement)ht.get(tag.toLowerCase()));
	if (e!=null)
	    return e.getLabel();
	return tag;
    }
}
