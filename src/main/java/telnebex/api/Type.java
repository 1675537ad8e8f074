package telnebex.api;

import java.net.URL;

import telnebex.rdf.RDFClass;
import telnebex.rdf.RDFDB;

/**
 * A simple value type (telnebex:String, telnebex:Integer, ...): how a value is entered in an
 * HTML form and which Java type holds it in generated code. Values travel as Strings.
 */
public class Type extends RDFClass {

    public Type(RDFDB db, URL id) throws Exception {
        super(db, id);
    }

    /** HTML input type of a field for a value. */
    public String getFormType() {
        return "text";
    }

    /** 0 = no form (a plain link), 1 = GET form, 2 = POST form, 3 = multipart POST form. */
    public int needsFormType() {
        return 1;
    }

    /** Java type of a parameter in generated client code. */
    public String getJavaType() {
        return "String";
    }

    /** Java type of the typed getter in generated code. */
    public String getJavaSimpleType() {
        return "String";
    }

    /** Expression prefix turning the String value into the simple type; null = no typed getter. */
    public String getStringToTypeOp() {
        return null;
    }

    /** Java literal returned by the typed getter when the value does not convert. */
    public String getDefaultValue() {
        return "null";
    }
}
