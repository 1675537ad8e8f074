/*
 * Holds the Types of one named space, keyed by name and seeded with a root Type named after the
 * space. solve renders the non-instance components as a string concatenation for generated code.
 * createObjectHierarchy clears the stored ACU statements and recreates one statement per parent
 * link through ParserManager.
 */
package telnebex.server.acu.parser;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import telnebex.server.acu.parser.types.Type;

import org.apache.log4j.Logger;

public class Hierarchy {
	
	private static Logger logger = Logger.getLogger(Hierarchy.class);
	
	public static final String USERS = "USERS";
	public static final String PROJECTS = "PROJECTS";
	public static final String PURPOSES = "PURPOSES";
	public static final String ACTIONS = "USE";
	public static final String OBJECTS = "OBJECTS";
	
	String space;
	Hashtable components;
	
	

	public Type getComponent(String id) {	return (Type)components.get(id);	}
	
	public String getSpace() { return space; }
	
	public Hierarchy(String space) { 
		components = new Hashtable();
		this.space = space;
		// The root is registered under its name, which equals space, so getComponent(space)
		// returns it.
		addComponent(Type.newType(space,space,"The " + space + " root catalog" , false));
	}
	
	public void addComponent(String id, Type component) {
		components.put(id, component);
	}

	public void addComponent( Type component) {
		components.put(component.getName(), component);
	}
	@Override
	public String toString() {
		return "Hierarchy " + space;
	}
	
	String quote = "\"";
	
	/**
	 * Components come in Hashtable order, not insertion order. For example, components solving to
	 * a and b give "a"\n\t\t\t\t+"b"; when nothing qualifies, the result is the empty literal made
	 * of two quotes.
	 */
	public Object solve() {
		StringBuffer buf = new StringBuffer();
		
		Enumeration elements = components.elements();
		
		int k=0;
		while (elements.hasMoreElements()) {
			Type comp = (Type)elements.nextElement();
			if (comp.isInstance()) { 
				continue;
			}
			Object element = comp.solve();
			// Null and empty results are skipped and do not advance k, so the output never starts
			// with a +.
			if (element != null && !element.equals("")) {
				if (k!=0) {
					buf.append("\n\t\t\t\t+");
				}
				buf.append(quote);
				buf.append(element);
				buf.append(quote);
				++k;
			}
		}
		if (buf.length() == 0) {
			buf.append(quote + quote);
		}
		return buf.toString();
	}

	public String fullToString() {
		StringBuffer buf = new StringBuffer();
		buf.append("Hierarchy " + space + "[");
		
		Enumeration elements = components.elements();
		
		int k=0;
		while (elements.hasMoreElements()) {
			Type comp = (Type)elements.nextElement();
			
			if (k!=0) {
				buf.append(",");
			}
			buf.append("<");
			buf.append(comp.fullToString());
			buf.append(">");
			++k;
		}
		buf.append("]");
		return buf.toString();
	}
	
	public void createObjectHierarchy() { 
		logger.debug("createObjectHierarchy(" + components + ")");
		// Remove old instance of ACU statements
		try {				
			// Old statements and the tree are cleared before rebuilding; a failure here aborts
			// with a RuntimeException before any new statement is made.
			ParserManager.deleteACURelatedStatements();
			ParserManager.purgeTree();						
		} catch(Exception e) {
			logger.error(e,e);
			throw new RuntimeException(e);
		}
		
		Enumeration i = components.elements();
		try {	
			while (i.hasMoreElements()) {
				Type obj = (Type) i.nextElement();
				logger.debug("object " + obj.getName() + " isInstance=" + obj.isInstance() + " isRoot=" + obj.isRoot());
		
				// Roots and properties get no statements.
				if (!obj.isRoot() && !obj.isProperty()) {
					createStatement(obj);
				}		
			}
		} catch (Exception e) {
			logger.debug("ERROR in reading hierarchy" + e);
			logger.error(e,e);
			throw new RuntimeException(e);
		}
	}

	void createStatement(Type obj) throws Exception {
		logger.debug("createStatement(" + obj + ")[");
		Vector parents = obj.getParents();
		logger.debug("parents " + parents);
		int size = parents.size();
		
		boolean isOrphan = true; // Does not belong to any hierarchy
		for (int j=0; j<size; ++j) {
			Type parent = (Type)parents.elementAt(j);
			if (!parent.isRoot()) {				
				logger.debug("create statement " + obj + " <> " + parent);
				ParserManager.createEntryInStatementEJB(obj, parent);
				isOrphan = false;
			} 
		}
		
		// A Type whose parents are all roots, or that has no parents, is linked to the component
		// named OBJECTS, which is this hierarchy's root when its space is OBJECTS.
		if (isOrphan) {
			// Link to objects root
			Type root = getComponent(OBJECTS);
			ParserManager.createEntryInStatementEJB(obj, root);
		}
		logger.debug("]createStatement(" + obj + ")");
	}
}
