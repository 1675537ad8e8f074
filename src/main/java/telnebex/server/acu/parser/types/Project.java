package telnebex.server.acu.parser.types;

public class Project extends Type {

/**
 * Constructor for the object
 * 
 * @param name
 * @param space
 * @param inst
 * @param comment
 */
    public Project(String name, String space, boolean inst, String comment) {
        // A project is mapped to acu.ProjectLocal whatever its name. Unlike Purpose and User,
        // constructing one creates nothing.
        super(name, space, "acu.ProjectLocal", inst, comment,false);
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
