/*
 * Creates one EGMSResource row for each relMat, relStdy, relPubl or othRefs element under
 * othrStdyMat. It links the row to the study and inserts it at end. All four kinds share the same
 * counters, so positions run across them in document order.
 */
package telnebex.server.ddi.loaders;

import telnebex.server.configuration.TelnebexUtils;
import telnebex.server.ddi.DBSchemaNode;
import telnebex.server.ddi.DDILoader;
import telnebex.server.ddi.DDINode;

public class ResourceLoader extends DDILoader {
	  /**
	   * Positions are 1-based and stored as strings; keys come from count and are 0-based. For
	   * example, a relMat followed by a relPubl get positions "1" and "2" and keys mkID("0") and
	   * mkID("1").
	   */
	  int positionCounter = 0;
	  int count = 0;

	  public ResourceLoader() {
	    // Load related materials, studies, publications and other references
	    beanname = "EGMSResource";
	    setEndTag("<codeBook><stdyDscr><othrStdyMat><relMat>");
	    setEndTag("<codeBook><stdyDscr><othrStdyMat><relStdy>");
	    setEndTag("<codeBook><stdyDscr><othrStdyMat><relPubl>");
	    setEndTag("<codeBook><stdyDscr><othrStdyMat><othRefs>");
	    setStartTag("<codeBook><stdyDscr><othrStdyMat><relMat>");
	    setStartTag("<codeBook><stdyDscr><othrStdyMat><relStdy>");
	    setStartTag("<codeBook><stdyDscr><othrStdyMat><relPubl>");
	    setStartTag("<codeBook><stdyDscr><othrStdyMat><othRefs>");
	  }

	  public void start() throws Exception {
	    resource = getRow(mkID(count++ + ""));
	    resource.setProperty("study", study);
	    positionCounter++;
	    resource.setProperty("position", ""+positionCounter);
	    resource.setProperty("creationDate", TelnebexUtils.getCreationDate());        
	  }

	  public void add(DBSchemaNode dbnode, DDINode ddinode) throws Exception {
	    setProperty(resource, dbnode, ddinode);
	  }

	  public void end() throws Exception {
	    insert(resource);
	  }
	}
