/*
 * Writes the Java accessors for one RDF property into a JavaClass: a field getter, a protected
 * field and a setter, all named from the property's short id. The field type is String when the
 * range object is a telnebex Type and RDFRef otherwise. Simple types that have a string-to-type
 * operation also get a typed getter.
 */
package telnebex.apimaker;

import java.net.URL;

import telnebex.api.Type;
import telnebex.api.utils.StringUtils;
import telnebex.rdf.RDFClass;
import telnebex.rdf.RDFDB;
import telnebex.rdf.RDFProperty;

import org.apache.log4j.Logger;

/**
 * Default implementation for a property.
 */

public class PropertyCoder extends RDFProperty {

    private static Logger logger = Logger.getLogger(PropertyCoder.class);

    public PropertyCoder(RDFDB db , URL id) throws Exception {

        super(db,id);

    }

    // Accessor methods

    public static void setGet(JavaClass code, RDFProperty property) throws Exception {

        String name = property.getShortID();

        RDFClass range = property.getRange();
        logger.debug("prop ID="+property.getID()+" range="+(range==null ? "null" : ""+range.getID()));

        String javaType = "RDFRef";
        // A null range falls through to RDFRef, just like any range that is not a Type.
        boolean isSimpleType = range!=null && Type.class.isAssignableFrom(range.getClass());
        if (isSimpleType) {
            javaType = "String";
        }

        // retrieve property comment for the proper remark
        String remark = property.getComment().trim();

        // FIELD
        code.remOpen();
        code.ret(remark);
        code.remClose();
        // For the short id "size" this writes get_size and the field _size; the setter below is
        // set_size.
        code.ln("public "+javaType+" get_"+name+"() {return _"+name+";}");
        code.ln("protected "+javaType+" _"+name+";");

        if (isSimpleType) {  // handle simple type coercion to java
            Type type = (Type)range;
            String stringToType = type.getStringToTypeOp();
            // A type without a conversion operation gets only the String getter and no typed
            // getter.
            if (stringToType!=null) {  // single value case
                code.remOpen();
                code.ret(remark+" (as a "+type.getJavaSimpleType()+")");
                code.remClose();
                code.ln("public "+type.getJavaSimpleType()+" get"+StringUtils.firstUp(name)+"() {");
                code.ln1("try {return "+stringToType+"(_"+name+");}");
                // In the generated getter, a value that fails to convert returns the type's
                // default value instead of throwing.
                code.ln1("catch (Exception e) {return "+type.getDefaultValue()+";}");
                code.ln("}");
            }
        }

        // SETTER

        code.remOpen();
        code.param(name, remark);
        code.remClose();
        code.ln("public void set_"+name+"("+javaType+" "+name+") throws Exception {_"+name+"="+name+";}");

        logger.debug("done");

    }

    public void code(JavaClass code) throws Exception {

        setGet(code, this);

    }

}
