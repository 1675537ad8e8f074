/*
 * Turns one E-GMS resource into a single Lucene document each time getDocument is called. Fixed
 * fields come first: resourceid, then externalresourceid when one is available, type EGMSResource,
 * and label when present. It then reflects over the public getters of EGMSResourceMainLocal,
 * invokes each one on the resource, and indexes String, Integer and Date results under the
 * getter's name without its get prefix.
 */
package telnebex.server.index.operations;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Map;

import telnebex.ejbean.common.EGMSResourceLocal;
import telnebex.server.configuration.ServerToStudiesFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Operation for adding a resource to the index.
 *
 */
public class AddResourceToIndex implements IndexOperation {

	private EGMSResourceLocal resource;
	/**
	 * Getter names to skip during reflection; only the keys matter, so the values are empty.
	 */
	private Map<String,String>	  ignore;

	private static Log logger = LogFactory.getLog(AddResourceToIndex.class);
	
	public AddResourceToIndex(final EGMSResourceLocal resource) {
		this.resource = resource;
		this.ignore = new Hashtable<String, String>();
		addIgnores();
	}

	private void addIgnores() {
		ignore.put("getURL", "");	
	}
	
	/* (non-Javadoc)
	 * @see telnebex.server.index.operations.IndexOperation#getId()
	 */
	@Override
	public String getId() {
		return resource.getId();
	}
	
	public String getExternalId() {
		// Any failure reading the external id is logged and yields null, which makes getDocument
		// omit externalresourceid.
		String externalId = null;
		try {
			externalId = resource.getExternalId(); 
		}
		catch (Exception e) {
			logger.error(e,e);
		}
		return externalId;
	}
	
	public Document getDocument() {
		Document document = new Document();
		
		document.add(new Field("resourceid", getId(),
				Field.Store.YES, Field.Index.UN_TOKENIZED));
		String externalid = getExternalId();
		if (externalid != null) {
			document.add(new Field("externalresourceid", externalid,
				Field.Store.YES, Field.Index.UN_TOKENIZED));
		}
		document.add(new Field("type", "EGMSResource",
				Field.Store.YES, Field.Index.UN_TOKENIZED));
		String label = resource.getLabel();
		if (label != null) document.add(new Field("label", label,
										Field.Store.YES, Field.Index.UN_TOKENIZED));
		try {
			Class c = Class.forName("telnebex.ejbean.common.EGMSResourceMainLocal");	
			Method[] m = c.getMethods();
			if (m != null) {
				for (int i=0; i<m.length; i++) {
					String methodName = m[i].getName(); 					
					if (methodName.startsWith("get") && !ignore.containsKey(methodName)) {
						// The field name is the getter name minus get, so getTitle gives Title.
						String name = methodName.substring(3);
						String returnType = m[i].getReturnType().getName();
						if (returnType.equals("java.lang.String")) { // it is a string
							String value = (String)m[i].invoke(resource);
							logger.debug("The key: " + name + " value: " + value);
							if (value != null) {
								document.add(new Field(name, value,
												Field.Store.YES, Field.Index.TOKENIZED));
							}
						}
						else if (returnType.equals("java.lang.Integer")) { // it is an int
							// Integers are indexed as their decimal text and tokenized like the
							// string fields.
							Integer value = (Integer) m[i].invoke(resource);
							if (value != null) {
								document.add(new Field(name, Integer.toString(value.intValue()),
										Field.Store.YES, Field.Index.TOKENIZED));
							}
						}
						else if (returnType.equals("java.util.Date")) { // it is a date
							java.util.Date value = (java.util.Date) m[i].invoke(resource);
							if (value != null) {
								// Dates are written at minute resolution as yyyyMMddHHmm text, so
								// they sort and compare as strings.
								document.add(new Field(name, 
											DateTools.dateToString(value, DateTools.Resolution.MINUTE),
												Field.Store.YES,
												Field.Index.TOKENIZED));
							}
						}
						else {
							logger.debug("The return type not indexed: " + returnType);
						}
					}
				}
			}
		}
		catch (Exception e) {
			// Any exception, such as invoking a getter on a resource that is not an
			// EGMSResourceMainLocal, ends the reflection loop; the document keeps the fields added
			// up to that point.
			logger.error(e,e);
		}
		return document;		
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "Adding E-GMS resource "	+
			   getId() + " to the index queue";
	}	

}
