package telnebex.server.acu.parser.types;

import java.util.Iterator;
import java.util.Vector;

import telnebex.server.acu.parser.Policy;
import telnebex.server.repository.DBMapping;
import telnebex.server.translation.ServerTranslation;
import telnebex.util.ParserUtils;

import org.apache.log4j.Logger;

/**
 * A node in a policy hierarchy. Its space is the root it belongs to, and it keeps parent and child
 * links plus the bean class it resolves to.
 */
public abstract class Type {

    private static Logger logger = Logger.getLogger(Type.class);

    String space;
    String name;
    Class cls;
    Vector parents = new Vector();
    Vector children = new Vector();
    public boolean isInstance;	
    public boolean isRoot;
    public boolean isAcuObject;

    boolean isProperty;

    public boolean isProperty(){
        return isProperty;
    }

    public void setProperty(boolean b) {
        this.isProperty =b ;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }

    String comment;



    /**
	 * Constructor for the object
	 * 
	 * @param name
	 * @param space
	 * @param cls
	 * @param inst
	 * @param comment
	 */
    public Type(String name, String space, String cls, boolean inst, String comment,boolean isProperty) {
        logger.debug("Type(" + name + "," + space + "," + cls + ","	+ inst + ")");
        this.space = space;
        this.name = name;
        this.isInstance = inst;
        // This runs inside the constructor, before any parent is added. A type that is not found
        // directly therefore falls back to NEOOMLocal here, not to a parent's class.
        this.cls = solveObject(cls);

        // isAcuObject is true only for classes in telnebex.ejbean.acu whose name ends in
        // "UserLocal". For example, "acu.UserLocal" resolves to telnebex.ejbean.acu.UserLocal,
        // which gives true.
        if ((this.cls != null) && (this.cls.getPackage() != null)
                && (this.cls.getPackage().getName() != null))
            this.isAcuObject = this.cls.getPackage().getName().equals("telnebex.ejbean.acu")
                    && this.cls.getName().endsWith("UserLocal");

        this.comment = comment;
        this.isProperty = isProperty;
    }

    public Type(String name, String space, boolean inst, String comment)
    {
        this(name, space, inst, comment, false);
    }

    public Type(String name, String space, boolean inst, String comment,boolean isProperty)
    {
        // The class name is derived from the type name. For example, "Foo" becomes "FooLocal" and
        // is looked up as telnebex.ejbean.FooLocal.
        this(name, space, name + "Local", inst, comment,isProperty);
    }

    /**
	 * Method that creates new object. 
	 * 
	 * @param name
	 * @param space
	 * @param comment
	 * @return
	 */
    public static Type newType(String name, String space, String comment,boolean isProperty) {
        return newType(name, space, false, comment,isProperty);
    }

/**
 * Method that creates new object. 
 * 
 * @param name
 * @param space
 * @param inst
 * @param comment
 * @return
 */
    public static Type newType(String name, String space, boolean inst,
            String comment,boolean isProperty) {
        Type type = null;
        if (space.equals("USE"))
            type = new Action(name, space, comment);
        else if (space.equals("PROJECTS"))
            type = new Project(name, space, inst, comment);
        else if (space.equals("PURPOSES"))
            type = new Purpose(name, space, inst, comment);
        else if (space.equals("USERS"))
            type = new User(name, space, inst, comment);
        else
            type = new Obj(name, space, inst, comment,isProperty);
        return type;
    }

    public String getFullName() {
        return getName();
    }

    /**
     * Builds "name=parent1,parent2;". For example, A with parents B and C gives "A=B,C;". A root
     * uses its full class name in place of its name. A space root, or a type without parents,
     * gives "".
     */
    public Object solve() {
        StringBuffer buf = new StringBuffer();
        if (getName().equalsIgnoreCase(getSpace()) || parents.isEmpty())
            return buf.toString();
        if (isRoot())
            buf.append(solveClass().getName());
        else
            buf.append(getName());
        for (int k = 0; k < parents.size(); k++) {
            Type comp = (Type) parents.elementAt(k);
            if (k != 0)
                buf.append(",");
            else
                buf.append("=");
            buf.append(comp.getName());
        }
        buf.append(";");
        return buf.toString();
    }

    public Class solveClass() {
        if (cls == null)
            setClass();
        return cls;
    }

    /**
     * This overwrites isRoot as a side effect of solveObject.
     */
    public void setClass() {
        cls = solveObject(getName() + "Local");
    }

    /**
     * Lookup order: the direct class (skipped for instances), then the most specific parent class,
     * then NEOOMLocal. isRoot is true only when the direct lookup succeeds, or when the fallback
     * is used on a space root. '/' in cls becomes '.', so "acu/X" is looked up as
     * telnebex.ejbean.acu.X.
     */
    public Class solveObject(String cls) {
        logger.debug("solveObject(" + cls + ")");

        Class clazz = null;
        if (!isInstance())
            clazz = ParserUtils.retrieveClass("telnebex.ejbean."
                    + cls.replace('/', '.'));
        
        logger.debug("[solveObject](" + clazz + ")");
        isRoot = (clazz != null);
        if (clazz != null)
            return clazz;

        clazz = solveObjectByParents();

        if (clazz != null) {
            return clazz;
        }

        clazz = ParserUtils.retrieveClass("telnebex.ejbean.NEOOMLocal");
        isRoot = isHierarchyRoot();
        return clazz;
    }

/**
 * Method that determines the most specific class among the classes
 * of the type's parents.
 * 
 * @return
 */
    public Class solveObjectByParents() {
        return solveObjectByParents(this);
    }

    /**
     * Parents whose class is null are ignored, and with no such parents the result is null. The
     * parents' classes must lie on one inheritance chain; the most derived one wins, e.g. X and a
     * subclass Y of X give Y in either order. Unrelated classes raise message 828 with the type
     * name and both classes.
     */
    public Class solveObjectByParents(Type type) {

        Class clazz = null;

        Iterator parents = type.getParents().iterator();
        while (parents.hasNext()) {
            Type element = (Type) parents.next();
            Class cls = element.solveClass();
            if (cls != null) {
                if (clazz == null)
                    clazz = cls;
                else if (clazz.isAssignableFrom(cls))
                    clazz = cls;
                else if (cls.isAssignableFrom(clazz))
                    ;
                else {
                    Object[] params = { type.getName(), clazz, cls };
                    throw new RuntimeException (  ServerTranslation.translate (
                                828, params));
                }
            }
        }

        return clazz;
    }

    public boolean isHierarchyRoot() {
        return (name.equals("USE")
                || name.equals("PROJECTS")
                || name.equals("PURPOSES")
                || name.equals("USERS") || name
                .equals("OBJECTS"));
    }

    public String getName() {
        return name;
    }

    public Vector getParents() {
        return this.parents;
    }

    public String getSpace() {
        return space;
    }

    public boolean isInstance() {
        return isInstance;
    }

    public boolean isRoot() {
        return isRoot;
    }

    /**
     * The table is looked up by the fully qualified name of the solved class.
     */
    public String getTable() {
        return DBMapping.getTable(solveClass().getName());
    }

    public void setInstance(boolean inst) {
        this.isInstance = inst;
    }

    public void addChild(Type child) {
        children.add(child);
    }

/**
 * Method adds a parent to the type's list and registers
 * the type as a child of that parent.
 * 
 * @param parent
 */
    public void addParent(Type parent) {
        parents.add(parent);
        parent.addChild(this);
    }

    /**
     * Searches all descendants depth-first, not only direct children. A type is not its own child
     * here.
     */
    public boolean hasChild(Type child) {
        if (children.isEmpty())
            return false;
        if (children.contains(child))
            return true;

        Iterator iter = children.iterator();
        while (iter.hasNext()) {
            Type element = (Type) iter.next();
            if (element.hasChild(child))
                return true;
        }
        return false;
    }

    public boolean hasChild(String child) {

        // A name equal to this type counts as a match, unlike hasChild(Type). Other names are
        // resolved in the policy hierarchy of this type's space.
        if (child.equals(this.name))
            return true;

        Type childType = Policy.getPolicy().getHierarchy(space)
                .getComponent(child);
        return hasChild(childType);
    }

/**
 * Method converts type to String.
 * 
 * @return
 */
    public String fullToString() {
        StringBuffer buf = new StringBuffer();
        buf.append(toString() + "[");
        for (int k = 0; k < parents.size(); k++) {
            Object comp = parents.elementAt(k);
            if (k != 0) {
                buf.append(",");
            }
            buf.append(comp.toString());
        }
        buf.append("]");
        return buf.toString();
    }

    /**
     * "%name%" marks an instance and a trailing "+" marks a root. Subclasses override this and
     * drop the "+".
     */
    public String toString() {
        return (isInstance() ? "%" : "") + name + (isInstance() ? "%" : "")
                + (isRoot() ? "+" : "");
    }

}
