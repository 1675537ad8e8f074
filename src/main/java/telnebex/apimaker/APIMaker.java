package telnebex.apimaker;

import java.io.File;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import telnebex.api.NetDB;
import telnebex.api.Protocol;
import telnebex.rdf.RDFClass;

import org.apache.log4j.Logger;

/**
 * 
 * The APIMaker navigates through the description of an rdf class
 * and generates Java code from it.
 *
 * java telnebex.apimaker.APIMaker 
 * -package <package>
 * -rdfClass <rdfClassURL>
 * -outputDir .
 *
 */

public class APIMaker {

    NetDB _db;

    private static Logger logger = Logger.getLogger(APIMaker.class);

    boolean _forServer, _opsOnly;
    String _pack;  // package to be used for all the classes
    URL _rdfClass;  // the rdf class to consider
    File _outputDir;
    String _extend;
    Hashtable _extendMethods;
    Vector _avoids;

    /**
     * Builds a client NetDB. The coder mappings are registered before loadBasics and reload, so
     * the loaded RDF resources are built as the coder classes listed here.
     */
    APIMaker(boolean forServer, boolean opsOnly, String pack, URL rdfClass, String extend, Hashtable extendMethods, Vector avoids, File outputDir) throws Exception {

        _forServer = forServer;
        _opsOnly = opsOnly;
        _pack = pack;
        _rdfClass = rdfClass;
        _outputDir = outputDir;
	_extend = extend;
	_extendMethods = extendMethods;
	_avoids = avoids;

        // Load up a client NetDB
        _db = new NetDB();

        // Client mapping
        _db.addDefaultMapping("telnebex.apimaker.RDFObjectCoder");
        _db.addMapping("http://www.w3.org/1999/02/22-rdf-syntax-ns#Bag", "telnebex.apimaker.RDFBagCoder");
        _db.addRDFSClassMapping("telnebex.apimaker.RDFClassCoder");
        // NetDB maps the Bag class to CollectionType; here a bag is a reference (RDFRef), not a simple type
        _db.addClassMapping("http://www.w3.org/1999/02/22-rdf-syntax-ns#Bag", "telnebex.apimaker.RDFClassCoder");
        _db.addMapping("http://www.w3.org/TR/1999/PR-rdf-schema-19990303#Property", "telnebex.apimaker.PropertyCoder");
        _db.addClassMapping("http://www.telnebex.org/rdf/Method", "telnebex.apimaker.MethodCoder");
        _db.addMapping("http://www.telnebex.org/rdf/Parameter", "telnebex.apimaker.ParameterCoder");
        // Simple value types map to telnebex.api type classes. ParameterCoder casts every parameter
        // range to Type, so a range missing from this list fails there with ClassCastException.
        _db.addClassMapping("http://www.telnebex.org/rdf/Void","telnebex.api.VoidType");
        _db.addClassMapping("http://www.telnebex.org/rdf/String","telnebex.api.StringType");
        _db.addClassMapping("http://www.telnebex.org/rdf/Password","telnebex.api.PasswordType");
        _db.addClassMapping("http://www.telnebex.org/rdf/File","telnebex.api.FileType");
        _db.addClassMapping("http://www.telnebex.org/rdf/URL","telnebex.api.URLType");
        _db.addClassMapping("http://www.telnebex.org/rdf/Integer","telnebex.api.IntegerType");
        _db.addClassMapping("http://www.telnebex.org/rdf/Float","telnebex.api.FloatType");
        _db.addClassMapping("http://www.telnebex.org/rdf/Double","telnebex.api.DoubleType");

        _db.loadBasics();

        // the class descriptions come from the shipped schema, as their URLs can't be fetched
        telnebex.client.Init.loadNSClasses(_db, true);

        // obtain the object from the server
        _db.retrieveWithClassChain(_rdfClass);

    }

    /**
     * Building the JavaClass generates the whole source as a side effect. The returned object only
     * holds the finished text.
     */
    JavaClass getCode() throws Exception {
        return new JavaClass(_forServer, _opsOnly, _pack, getClassObj(), _extend, _extendMethods, _avoids, _outputDir);
    }

    /**
     * Relies on the class chain that the constructor has already retrieved into _db.
     */
    RDFClass getClassObj() throws Exception {
        return (RDFClass) _db.lookup(_rdfClass);
    }

    /**
     * Always exits with status 1, so -help also ends the program with a failure code.
     */
    static void printHelp() {
        System.out.println("Invoke the APIMaker as follows:");
        System.out.println("java telnebex.apimaker.APIMaker [-server] [-opsOnly] -package <package> -rdfClass <rdfClassURL> [-extend <classExtended>] [-extendMethod <classExtended> <methodLabel>] [-avoidMethod <methodLabel>] -outputDir <outputDir>");
        System.exit(1);
    }

    public static void main(String args[]) throws Exception {
        Protocol.init();

        // Handle the parameters
        String pack = null;
        URL rdfClass = null;
        File outputDir = null;
        boolean forServer = false;
	boolean opsOnly = false;
	// The default "RDFObject" makes the generated constructor call init. Any other class makes it
	// call super(db,id).
	String extend = "RDFObject";
	Hashtable extendMethods = new Hashtable();
	Vector avoids = new Vector();
        // Option names are matched case-insensitively, but their values are kept as given. Each
        // value-taking option consumes the following arguments through ++i. If the value is
        // missing at the end, ArrayIndexOutOfBoundsException is thrown.
        for(int i=0;i<args.length;i++) {
            String cmd = args[i].toLowerCase();
            logger.debug("cmd='"+cmd+"'");
            logger.debug("param="+(i+1<args.length ? args[i+1] : ""));
            if (cmd.equals("-package")) {
                pack = args[++i];
            } else if (cmd.equals("-extend")) {
		extend = args[++i];
	    } else if (cmd.equals("-extendmethod")) {
		String extendedClass = args[++i];
		String method = args[++i];
		// The map is keyed by method label. Repeating -extendMethod for the same label keeps only
		// the last class.
		extendMethods.put(method, extendedClass);
	    } else if (cmd.equals("-avoidmethod")) {
		avoids.add(args[++i]);
            } else if (cmd.equals("-rdfclass")) {
                rdfClass = new URL(args[++i]);
            } else if (cmd.equals("-outputdir")) {
                outputDir = new File(args[++i]);
            } else if (cmd.equals("-server")) {
                forServer = true;
	    } else if (cmd.equals("-opsonly")) {
		opsOnly = true;
            } else if (cmd.equals("-help")) {
                printHelp();
            } else {
                // Any unrecognised option prints the help and exits.
                System.out.println("Something is wrong in the passed parameters.");
                printHelp();
            }
        }

        // go
        APIMaker maker = new APIMaker(forServer, opsOnly, pack, rdfClass, extend, extendMethods, avoids, outputDir);
        JavaClass code = maker.getCode();
        // In -opsOnly mode save writes nothing for this class, but the code is still printed.
        code.save();
        code.toStdOut();

    }

}
