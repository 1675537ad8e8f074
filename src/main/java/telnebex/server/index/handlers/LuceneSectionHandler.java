/*
 * Builds one Lucene document per varGrp element while a SAX parser walks a DDI file, and adds each
 * finished document to the shared IndexModifier. startElement opens a document at each varGrp and,
 * while one is open, indexes every element's attributes. endElement indexes each element's trimmed
 * text and, at the closing varGrp, hands the document to the modifier. Both methods push and pop
 * the inherited content and stack in step, and elements outside a varGrp add nothing.
 */
package telnebex.server.index.handlers;

import java.util.EmptyStackException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexModifier;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** Handles the conversion to Lucene Document objects 
 * of sections (i.e. <code>&lt;varGrp&gt;</code> elements)
 *
 */
public class LuceneSectionHandler extends ParseHandler {

	private Document studyDoc;
	private IndexModifier modifier;
	private String studyid;
	private boolean isCube;
	/**
	 * Null outside a varGrp; when non-null it marks an open section and decides whether attributes
	 * and text are indexed.
	 */
	private Document currentSectionDocument;
	
	private static Log logger = LogFactory.getLog(LuceneSectionHandler.class);	
	
	public LuceneSectionHandler(final Document studyDoc, final IndexModifier modifier,
								final String studyid, final boolean isCube) {		
		this.studyDoc = studyDoc;
		this.modifier = modifier;
		this.studyid = studyid;
		this.isCube = isCube;		
	}
	
	@Override
	public void startElement(final String uri,
				   		 final String localName,
				   		 final String qName,
				   		 final Attributes attributes) throws SAXException {		
		try {
			content.pushNew();
			stack.push(qName);
			
			if (qName.equals("varGrp")) {
				currentSectionDocument = new Document();
				currentSectionDocument.add(new Field("type", 
        				   (isCube ? "sectiondimension": "section"), Field.Store.YES,
        				    Field.Index.TOKENIZED));				
				// Prefixing the study id keeps section ids distinct across studies; for studyid S1
				// and ID VG1 the value is S1_VG1.
				currentSectionDocument.add(new Field("sectionid", studyid + "_" + attributes.getValue("ID"), 
						 Field.Store.YES, Field.Index.UN_TOKENIZED));
			
				/* Adds field ID <e.g. VARGRP_1> */
				currentSectionDocument.add(new Field("ID",attributes.getValue("ID"),
						 Field.Store.YES, Field.Index.UN_TOKENIZED));
				
				addAllFieldsFromStudy(currentSectionDocument, studyDoc);
				
			}
			
			// Runs after the varGrp branch, so the varGrp's own attributes already land in the new
			// document as unstored, tokenized path.attribute fields.
			if (attributes != null && currentSectionDocument != null) {
				int length = attributes.getLength();
				for (int i = 0; i < length; i++) {
					Field field = new Field(getCurrentPath() + "." +
									attributes.getQName(i),
									attributes.getValue(i),
									Field.Store.NO, Field.Index.TOKENIZED);
					currentSectionDocument.add(field);
				}
			}			
		}  catch (Exception e) {
            logger.error(e, e);
        }
	}
	
	@Override
	public void endElement(final String uri,
				   		   final String localName,
				   		   final String qName) throws SAXException {
		try {
			String text = content.pop().toString().trim();
							   			   			   
			if (currentSectionDocument != null) {
				if (text != null && text.length() > 0) {
					Field field = new Field(getCurrentPath(), text,
							Field.Store.NO, Field.Index.TOKENIZED);
					
					currentSectionDocument.add(field);					
					/* Adds a complete label field
					 * so it can be displayed */
					if (qName.equals("labl")) {						
						// Each labl with text adds another stored, untokenized label field, so a
						// section with two labels carries two.
						currentSectionDocument.add(new Field("label",text,
								Field.Store.YES, Field.Index.UN_TOKENIZED));
					}
				}
			}
			stack.pop();										
			
			if (qName.equals("varGrp")) {
				// The section is written only when its closing varGrp is reached; resetting to
				// null stops later elements from being added to it.
				modifier.addDocument(currentSectionDocument);
				currentSectionDocument = null;				
			}	
		} catch (EmptyStackException ese) {
			
		} catch (Exception e) {
            logger.error(e, e);
        }
	}
}
