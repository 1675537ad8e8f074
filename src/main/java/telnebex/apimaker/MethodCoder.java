package telnebex.apimaker;

import java.net.URL;
import java.util.Collection;
import java.util.Iterator;

import telnebex.rdf.NSMethod;
import telnebex.rdf.RDFClass;
import telnebex.rdf.RDFDB;
import telnebex.rdf.RDFProperty;

import org.apache.log4j.Logger;

/**
 * Default implementation for a method.
 */

public class MethodCoder extends NSMethod implements ClassCoder {

    private static Logger logger = Logger.getLogger(MethodCoder.class);

    public MethodCoder(RDFDB db , URL id) throws Exception {

        super(db,id);

    }

    // Default code method
    public void codeAsClass(JavaClass code) throws Exception {

        // Codes this method object's own properties and methods through the shared static coder.
        RDFClassCoder.codeAsClass(this, code);

    }

    public void code(JavaClass code) throws Exception {
        
        logger.debug("method ID="+getID());
        getShortID();

        // method comment used as remark
        String remark = getComment().trim();

        // Server mode writes one abstract op class file per method. Client mode adds a method that
        // returns a Bookmark.
        if (code.forServer()) {

	    // if we're asked to avoid making an operation
	    // interface for this method than we skip it
	    if (code.getAvoids().contains(getLabel())) {

		logger.debug("Skipping "+getLabel());

	    } else {

		// generate a separate abstract op class for this method,
		// with accessors for each of its parameters

		JavaClass opClass = new JavaClass(this, code.getPackage(), code.getOutputDir());
	    
		RDFClass domain = getDomain();
		String classToExtend;
		// A label given with -extendMethod wins. Otherwise the domain label plus "Op" is used, for
		// example Study gives StudyOp.
		if ( ( classToExtend = (String) code.getExtendMethods().get(getLabel()) ) == null )
		    classToExtend = domain.getLabel() + "Op";

		opClass.classOpen("abstract ", classToExtend, "super");

		// Properties (aka parameters)
		Collection props = getParameters();
		boolean hasProps = props!=null && props.size()!=0;
		if (hasProps) {
		    Iterator i = props.iterator();
		    while (i.hasNext()) {
			PropertyCoder.setGet(opClass, (RDFProperty)i.next());
		    }
		}

		// close the op class
		opClass.classClose();
		// Each op class is written as soon as it is complete, separately from the domain class.
		opClass.save();

	    }

        } else {

            //// FOR CLIENT

            // Code the method as a normal method

            code.remOpen();
            code.rembr(remark);

            // parameters description
            Collection props = getParameters();
            boolean hasProps = props!=null && props.size()!=0;
            if (hasProps) {
                Iterator i = props.iterator();
                while (i.hasNext()) ((ParameterCoder)i.next()).javaDoc(code);
            }

            // return value
            code.ret("the bookmark that implements this operation");

            code.remClose();
            code.add("public Bookmark "+getLabel()+"(");

            // parameters
            if (hasProps) {
                Iterator i = props.iterator();
                int count=0;
                while (i.hasNext()) {
                    // A comma goes before every parameter except the first.
                    if (count++!=0) code.add(",");
                    ((ParameterCoder)i.next()).param(code); // coder specific
                }
            }

            // main code
            code.ln(") throws Exception {");
            code.ln1("Parameters pars = new Parameters();");

            if (hasProps) {
                Iterator i = props.iterator();
                while (i.hasNext()) {
                    ParameterCoder parameter = (ParameterCoder)i.next();
                    // Parameters are keyed by full ID. The value is the argument named by the
                    // short ID, matching the names emitted by param().
                    code.ln1("pars.put(\""+parameter.getID()+"\","+parameter.getShortID()+");");
                }
            }

            // The method ID is embedded as a URL literal in the generated call.
            code.ln1("return MethodInvocation.getOpBookmark(this,new URL(\""+getID()+"\"),pars);");

            // end
            code.ln("}");

        }

        logger.debug("done");

    }

}
