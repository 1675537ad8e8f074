package telnebex.server.acu.parser.types;

import telnebex.server.acu.parser.ParserManager;

/**
 * This is the fallback type for any space that is not USE, PROJECTS, PURPOSES or USERS.
 */
public class Obj extends Type {


/**
 * Constructor for the object
 * 
 * @param name
 * @param space
 * @param inst
 * @param comment
 */  
    public Obj(String name, String space, boolean inst, String comment,boolean isProperty) {
        super(name, space, inst, comment,isProperty);
        try {
            // Plain types and the OBJECTS root get an object catalog.
            if (!isInstance() && !isRoot() && !isProperty() || name.equals("OBJECTS")) {
                ParserManager.createObjectCatalog(this,ParserManager.getManager().isTest());		
            }
        } catch (Exception e) {
            // Checked failures from catalog creation are rethrown unchecked, so construction fails
            // rather than yielding a type without a catalog.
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
