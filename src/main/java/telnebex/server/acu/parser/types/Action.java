package telnebex.server.acu.parser.types;

/**
 * Actions populate the "USE" space. They are never instances, so the constructor always passes
 * inst = false.
 */
public class Action extends Type {

/**
 * Constructor for the object
 * 
 * @param name
 * @param space
 * @param comment
 */ 
    public Action(String name, String space, String comment) {
        // Every action is backed by security.EJBOp rather than a class derived from its own name.
        super(name, space, "security.EJBOp", false, comment,false);
    }
/**
 * Method overrides parent's toString 
 * 
 * @return
 */
    public String toString() {	
        return name;
    }
    
    
}
