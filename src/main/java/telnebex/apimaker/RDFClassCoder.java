package telnebex.apimaker;

import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import telnebex.rdf.RDFClass;
import telnebex.rdf.RDFDB;

import org.apache.log4j.Logger;

/**
 * Default implementation for a class.
 */

public class RDFClassCoder extends RDFClass implements ClassCoder {

    private static Logger logger = Logger.getLogger(RDFClassCoder.class);

    public RDFClassCoder(RDFDB db , URL id) throws Exception {

        super(db,id);

    }

    public void code(JavaClass java) throws Exception { 

	codeAsClass(java);

    }

    // Java class

    public void codeAsClass(JavaClass code) throws Exception {

	codeAsClass(this, code);

    }

    /**
     * Kept static so MethodCoder can pass a method object instead of a class.
     */
    public static void codeAsClass(RDFClass cls, JavaClass code) throws Exception {

        // Properties
        Collection props = cls.getProperties();
        // Null or empty collections produce no section header.
        if (props!=null && props.size()!=0) {
            code.ln();
            code.remln("Properties");
            // Every property must be a PropertyCoder and every method a MethodCoder, or the casts
            // throw ClassCastException.
            Iterator i = props.iterator();
            while (i.hasNext()) ((PropertyCoder)i.next()).code(code);
        }

        // Methods
        Vector methods = cls.getMethods();
        if (methods!=null && methods.size()!=0) {
            // The Methods header is only written for client classes;
	    // for the server each method is coded as its own op class
	    if (!code.forServer()) {
		code.ln();
		code.remln("Methods");
	    }
            Iterator i = methods.iterator();
            while (i.hasNext()) ((MethodCoder)i.next()).code(code);
        }

    }

}
