/*
 * Builds the source of one generated Java class as text in a StringBuffer, then writes it to a
 * file or prints it. The normal constructor writes the whole class: the header, CLASS_ID, the
 * static lookup, instance and listener helpers, and, for clients only, retrieve. It then casts the
 * class object to ClassCoder, whose codeAsClass calls back into the ln and rem helpers to add
 * properties and methods, and finally closes the class. The op-class constructor only sets fields,
 * so its caller must run classOpen, add members, call classClose and then save, in that order.
 */
package telnebex.apimaker;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import telnebex.api.utils.FileUtils;
import telnebex.rdf.RDFClass;
import telnebex.rdf.RDFObject;

import org.apache.log4j.Logger;

/**
 * Given a class object creates the corresponding Java
 * class client representation.
 */

public class JavaClass {

    private static Logger logger = Logger.getLogger(JavaClass.class);

    /**
     * Grows by appending only and is never cleared, so the order of helper calls is the order of
     * the generated source.
     */
    StringBuffer _code;

    boolean _forServer;
    boolean _opsOnly;
    File _outputDir;
    String _clsPackage;
    String _clsName;
    Hashtable _extendMethods;
    Vector _avoids;

    /**
     * In the normal constructor this must also be a ClassCoder, because of the cast just before
     * classClose; otherwise a ClassCastException is thrown after most of the class has been
     * written.
     */
    RDFObject _cls;

    /**
     * Special method that create the necessary
     * op interface files for a specific method.
     */

    public JavaClass(MethodCoder cls, String clsPackage, File outputDir) throws Exception {

	// Op-class mode always forces server output. It leaves _opsOnly false, so save always writes
	// the file. _extendMethods and _avoids stay null here.
	_forServer = true;
	// Nothing is written here; the caller opens the class with "abstract " and closes it itself.
	_code = new StringBuffer();
	_clsPackage = clsPackage;
	_outputDir = outputDir;
	_cls = cls;
	_clsName = cls.getLabel();

    }

    /**
     * Normal constructor for coding rdf classes.
     * @param extend If extend = 'RDFObject' the class is
       made with builtin implementation of RDFObject.init. 
       Otherwise it is assumed to be extended and super.init is called.
       this is useful for example when extending the Op class.
     */

    public JavaClass(boolean forServer, boolean opsOnly, String clsPackage, RDFClass cls, String extend, Hashtable extendMethods, Vector avoids, File outputDir) throws Exception {

	_forServer = forServer;
	_opsOnly = opsOnly;
	_code = new StringBuffer();
	_clsPackage = clsPackage;
	_outputDir = outputDir;
	_cls = cls;
	// The label becomes both the generated class name and, in save, the file name.
	_clsName = cls.getLabel();
	_extendMethods = extendMethods;
	_avoids = avoids;
	
	// Class Interface

	classOpen("", extend, extend.equals("RDFObject") ? "init" : "super");

	// ID
	ln("public static String CLASS_ID=\""+cls.getID()+"\";");

	// Get all the instances

	remOpen();
	param("db", "the db where the instances are to be found");
	ret("all the instances of this class in the database");
	remClose();
	ln("public static Vector getAllInstances(RDFDB db) throws Exception {");
	// The generated code finds the class object by looking up CLASS_ID and then searches the
	// database for its instances.
	ln1("return db.search((RDFClass)db.lookup(CLASS_ID));");
	ln("}");
	ln();

	// Get all the instances

	remOpen();
	ret("get all the instances of this class from the default database");
	remClose();
	ln("public static Vector getAllInstances() throws Exception {");
	ln1("return getAllInstances(Protocol.getDB());");
	ln("}");
	ln();

        // Get

        remOpen();
        rembr("If an object of type "+_clsName+" with the indicated id exists in the db returns it otherwise create a new object in the db and returns it");
        param("db","the db where the object is to be found or created");
        param("id","the id of the object to retrieve or create");
        ret("an object of type "+_clsName+" with the indicated id and existing in the indicated db");
        remClose();
        ln("public static "+_clsName+" getInstance(RDFDB db,URL id) throws Exception {");
        ln1(_clsName+" obj = ("+_clsName+")db.lookup(id);");
        // Generated getInstance never returns null: on a lookup miss it constructs a new object
        // with that id in that database.
        ln1("if (obj==null) obj = new "+_clsName+"(db,id);");
        ln1("return obj;");
        ln("}");
        ln();

	// Get the object from RDF code

	remOpen();
	param("rdf","some rdf code that contains a description of an object of this kind");
	ret("the single instance of this class described in the passed RDF code");
	remClose();
	ln("public static "+_clsName+" getInstance(String rdf) throws Exception {");
	ln1("RDFDB db = new RDFDB();");
	// Maps CLASS_ID to the fully qualified generated name, for example package "p" and class "Foo"
	// give "p.Foo", so objects loaded from the RDF text are built as this class.
	ln1("db.addMapping(CLASS_ID,\""+_clsPackage+"."+_clsName+"\");");
	ln1("db.load(rdf);");
	ln1("return ("+_clsName+")db.searchUniqueOfType(CLASS_ID);");
	ln("}");
	ln();

	// Support for being notified when a new obj is created

	ln("private static Vector __newObjListeners;");
	ln();
	remOpen();
	rembr("Register to be notified when new objects are added.");
	param("listener","the listener");
	remClose();
	ln("public static void listenForNewObj(NewObjListener listener) {");
	// The listener vector is created on first registration, so notifyNewObjListeners has to return
	// early while it is still null.
	ln1("if (__newObjListeners==null) __newObjListeners = new Vector();");
	ln1("__newObjListeners.add(listener);");
	ln("}");
	ln();
	remOpen();
	rembr("Notify all the listeners that a new object of this class has been created.");
	remClose();
	ln("protected static void notifyNewObjListeners("+_clsName+" obj) {");
	ln1("if (__newObjListeners==null) return;");
	ln1("Iterator i = __newObjListeners.iterator();");
	ln1("while (i.hasNext()) ((NewObjListener)i.next()).newObject(obj);");
	ln("}");
	ln();
	remOpen();
	rembr("Notify that the object properties has been updated");
	rembr("BUG: not just when the object has been created");
	remClose();
	ln("public void initialised() {");
	ln1("notifyNewObjListeners(this);");
	ln("}");
	ln();

    // Retrieve

    if (!_forServer) {
        remOpen();
        rembr("If an object of type "+_clsName+" with the indicated id has already being retrieved from the network returns it otherwise retrieve it together with its class information (methods, properties, etc.)");
        param("id","the id of the object to retrieve");
        ret("an object of type "+_clsName+" with the indicated id");
        remClose();
        ln("public static "+_clsName+" retrieve(URL id) throws Exception {");
        // Left out in server mode, since it fetches through the Protocol network database together
        // with the class chain.
        ln1("return ("+_clsName+")Protocol.getDB().retrieveWithClassChain(id);");
        ln("}");
        ln();
    }

	// Now invoke the class coder
	((ClassCoder)_cls).codeAsClass(this);

	// Close the class
	classClose();

    }

    File getOutputDir() {

	return _outputDir;

    }

    String getPackage() {

	return _clsPackage;

    }

    String getClassName() {

	return _clsName;

    }

    Hashtable getExtendMethods() {

	return _extendMethods;

    }

    Vector getAvoids() {

	return _avoids;

    }

    String getCode() {

	return _code.toString();

    }

    // Utils

    void classOpen(String abstrct, String extendedClass, String initCmd) throws Exception {

	// Writes the package and imports, a Javadoc built from the class comment plus the generation
	// date, the class header and a constructor whose body calls initCmd with db and id.
	ln("package "+_clsPackage+";");
	ln();

	ln("import java.net.*;");
	ln("import java.util.*;");
	ln();

	ln("import telnebex.api.*;");
	ln("import telnebex.rdf.*;");

	remOpen();
	rembr(_cls.getComment());
	rembr();
	rembr("Code automatically generated from APIMaker on "+(new Date()));
	remClose();

	// abstrct is pasted directly before "public", so a non-empty value needs its own trailing
	// space, as in "abstract ".
	ln(abstrct+"public class "+_clsName+" extends "+extendedClass+" {");
	ln();

	remOpen();
	rembr("Create an object with the indicated id in the indicated db");
	param("db","the db where the object is to be created");
	param("id","the id of the object to create");
	remClose();
	// For class Foo with initCmd "super" this writes "public Foo(RDFDB db,URL id) throws Exception
	// {super(db,id);}".
	ln("public "+_clsName+"(RDFDB db,URL id) throws Exception {"+initCmd+"(db,id);}");
	ln();

    }

    /**
     * Writes only the final brace, so it must come once, after every member has been added.
     */
    void classClose() {

	ln();
	ln("}");

    }

    void save() throws Exception {

	if (!_opsOnly) {  // don't save classes in ops only mode!

	    // The file is named from the class name inside the output directory, for example Foo.java,
	    // and a class generated earlier with the same label gives the same path.
	    File out = new File(_outputDir, getClassName()+".java");
	    logger.debug("saving to "+out);
	    FileUtils.writeAll(out, getCode());

	}

    }

    void toStdOut() throws Exception {

	System.out.println(getCode());

    }

    boolean forServer() {

	return _forServer;

    }

    void add(String txt) {

	_code.append(txt);

    }

    void ln() {

	_code.append('\n');

    }

    void ln(String code) {

	_code.append(code);
	ln();

    }

    /**
     * Writes the line with a fixed two-space indent, the single level used inside generated method
     * bodies.
     */
    void ln1(String code) {

	_code.append("  ");
	_code.append(code);
	ln();

    }

    void remOpen() {

	// Adds a blank line before each Javadoc block so that it is separated from the preceding
	// member.
	ln();
	ln("/**");

    }

    void remClose() {

	ln("**/");

    }

    void remln(String txt) {

	// Writes a one-line banner, such as "Properties" or "Methods", as a section header.
	ln("/**                    "+txt+"                    **/");

    }

    void rembr(String txt) {

	// Every Javadoc body line gets a <br> prefix, so an empty text still produces a line break.
	ln(" * <br>"+txt);

    }

    void rembr() {

	rembr("");

    }

    void remtag(String tag, String txt) {

	// For example, param("db","the db") writes " * @param db the db".
	ln(" * @"+tag+" "+txt);

    }

    void param(String name, String remark) {

	remtag("param", name+" "+remark);

    }

    void ret(String remark) {

	remtag("return", remark);

    }

}
