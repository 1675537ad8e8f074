package telnebex.server.acu.parser.types;

import telnebex.server.acu.parser.ParserManager;

public class Purpose extends Type {
	/**
	 * Constructor for the object
	 * 
	 * @param name
	 * @param space
	 * @param inst
	 * @param comment
	 */  
	public Purpose(String name, String space, boolean inst, String comment) {
		// Every purpose is mapped to acu.PurposeLocal whatever its name.
		super(name, space, "acu.PurposeLocal", inst, comment,false);
		try {
			// Create any instance that does not exist.
			if (!isInstance() && !name.equals(space)) {
				ParserManager.createPurpose(this,ParserManager.getManager().isTest());		
			}
		} catch (Exception e) {
			// Creation failures surface as an unchecked exception from the constructor.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Method overrides parent's toString
	 * 
	 * @return
	 */  
	public String toString() {
		return (isInstance ? "%" : "") + name + (isInstance ? "%" : "");
	}
}
