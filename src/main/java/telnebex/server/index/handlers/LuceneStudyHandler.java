/*
 * Collects a whole DDI study into one Lucene document, typed cube or study by the constructor
 * flag, which callers read through getStudyDoc after parsing. For every element, startElement adds
 * each attribute as an unstored, tokenized path.attribute field, and endElement adds non-empty
 * text under the current path. Both push and pop the inherited content and stack in step.
 */
package telnebex.server.index.handlers;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Class that handles all ddi elements that belong to the study, except
 * variables, as they are split up and stored separately.
 */

public class LuceneStudyHandler extends ParseHandler  {
	
	private Document studyDoc;
	
	public LuceneStudyHandler(final boolean isCube) {
		this.studyDoc = new Document();
		studyDoc.add(new Field("type", (isCube ? "cube": "study"),
                Field.Store.YES, Field.Index.UN_TOKENIZED));
	}
	
	public Document getStudyDoc() {
		return studyDoc;
	}
	
	@Override
	public void startElement(final String uri,
							final String localName,
							final String qName,
							final Attributes attributes) throws SAXException {
		content.pushNew();		
		stack.push(qName);
		if (attributes != null) {
			/* insert each attribute */
			int length = attributes.getLength();
			for (int i = 0; i < length; i++) {
				Field field = new Field(getCurrentPath() + "." +
								attributes.getQName(i),
								attributes.getValue(i),
								Field.Store.NO, Field.Index.TOKENIZED);
				studyDoc.add(field);

			} /* for */
		}
	}
	
	@Override
	public void endElement(final String uri,
						   final String localName,
						   final String qName)	throws SAXException {					 
		
		// Read before stack.pop(), while the stack still holds this element.
		String payload = getNodeContentFromStack();
		if (payload != null && payload.length() > 0) {
			Field field = new Field(getCurrentPath(), payload,
					Field.Store.NO, Field.Index.TOKENIZED);
			studyDoc.add(field);
		}
		
		stack.pop();						
	}
	
	
}
