package telnebex.server.wrappers;

/**
 * This class is an adapter to a tree of HTMLData objects
 * <p>
 * Call the methods of this class to describe the content
 * of the data tree, starting at an empty root
 * @see HTMLTemplate
 */
public class HTMLHandler {

	HTMLTemplate template;
	/**
	 * Root named "root" with a null parent. Calls to open and close must pair; a close at the root
	 * leaves currentdata null.
	 */
	HTMLData rootData = new HTMLData("root", null);;
	HTMLData currentdata = rootData;


	/**
	 * Construct an HTMLHandler
	 * 
	 * @param template
	 * @throws Exception
	 */
	public HTMLHandler(HTMLTemplate template) throws Exception {
		this.template = template;
	}


	// call this function when a new subcomponent starts
	public void open(String name) {
		// The new child becomes current until the matching close.
		currentdata = currentdata.addSection(name);
	}


	// call this function when a value becomes known
	public void set(String name, String value) {
		currentdata.addVariable(name, value);
	}


	// call this function when the component ends
	public void close() {
		currentdata = currentdata.getParent();
	}
}
