/*
 * File parameter type: gives "file" as the form type, java.io.File as the Java type, and 3 from
 * needsFormType.
 */
package telnebex.api;

import java.net.URL;

import telnebex.rdf.RDFDB;

/**
 * A file, uploaded as a multipart POST.
 */
public class FileType extends Type {

    public FileType(RDFDB db, URL id) throws Exception {
        super(db, id);
    }

    public String getFormType() {
        return "file";
    }

    public int needsFormType() {
        return 3;
    }

    public String getJavaType() {
        return "java.io.File";
    }
}
