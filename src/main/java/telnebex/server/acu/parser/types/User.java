package telnebex.server.acu.parser.types;

import telnebex.server.acu.parser.ParserManager;

import org.apache.log4j.Logger;

/**
 * A virtual role in the "USERS" space, or, as an instance, a juridical role allowed to assume one.
 */
public class User extends Type {
    private static Logger logger = Logger.getLogger(User.class);

/**
 *
 * @param name - Virtual role name
 * @param space - Group or the virtual role the juridical role is/is not allowed to assume, depending on <code>inst</code>
 * @param inst - If <code>true</code> name is a juridical role allowed to assume the virtual role defined by <code>space</code>
 *
 * */
    public User(String name, String space, boolean inst, String comment) {
        // Every user type is mapped to acu.UserLocal whatever its name.
        super(name, space, "acu.UserLocal", inst, comment,false);
        try {
            // If this is an instance, i.e. a juridical role allowed to assume to specified virtual role
            // the role will always exist so we do not need to create anything now.
            // If the role is a virtual role, we check if it exists and create it if necessary
            if (!isInstance() && !name.equals(space)) {
                ParserManager.createRole(this,ParserManager.getManager().isTest());
            }
        } catch (Exception e) {
            // The error is logged here before it is rethrown unchecked.
            logger.error(e,e);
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
