/*
 * Runs a dataset method on a study. invoke checks the method id, resolves the study from the
 * object URL and loads the matching op class by reflection. Each parameter reaches the op through
 * set, which picks a set_<name> setter. The op then gets the study's derived variables, those the
 * values mention, a default reference and, for downloads, the data files and server URL, all
 * before run is called.
 */
package telnebex.server.analysis;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import telnebex.api.MIMEObject;
import telnebex.api.Parameters;
import telnebex.api.utils.StringUtils;
import telnebex.api.utils.URLUtils;
import telnebex.ejbean.EntityBean;
import telnebex.ejbean.NEOOMBean;
import telnebex.ejbean.faster.DatafileLocal;
import telnebex.ejbean.faster.StudyLocal;
import telnebex.rdf.NSMethod;
import telnebex.rdf.NSParameter;
import telnebex.rdf.RDFDB;
import telnebex.server.admin.FileOp;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.util.variable_compute.CreateVar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The methods of a dataset (http://www.telnebex.org/rdf/Dataset/&lt;Method&gt;) invoked on a study
 * (/obj/fStudy/&lt;id&gt;): runs the op &lt;Method&gt;Op of this package. The op gets each parameter
 * of the method through its setter set_&lt;name&gt; (as a Boolean where it takes no String), the study
 * id, the study's derived variables (those the parameters name as &lt;name&gt;.F0 are computed) and,
 * for a download, the study's data files and the server's URL.
 */
public class DatasetMethods {

    private static Log logger = LogFactory.getLog(DatasetMethods.class);

    /**
     * Prefix that every dataset method id carries; the rest of the id names the op class.
     */
    static final String DATASET = RDFDB.TELNEBEX + "Dataset/";

    /** The op's result, or null when the method is not one of a dataset. */
    public static MIMEObject invoke(NSMethod method, Parameters params, String objUrl) throws Exception {
        String id = method.getID().toString();
        // Null tells the caller the method belongs to some other family.
        if (!id.startsWith(DATASET))
            return null;
        URL obj = URLUtils.getObj(new URL(objUrl));
        // Keeps what follows "/obj/": path "/srv/obj/fStudy/my%20study" gives "fStudy/my%20study",
        // and the next step keeps the text after its first slash, decoded to "my study".
        String path = obj.getPath().substring(obj.getPath().indexOf("/obj/") + 5);
        String studyId = URLDecoder.decode(path.substring(path.indexOf('/') + 1), "UTF-8");
        StudyLocal study = (StudyLocal) NEOOMBean.getBean("fStudy", studyId);
        logger.debug(id + " on study " + studyId);

        // For id DATASET + "X" this loads telnebex.server.analysis.XOp; a missing class, or one
        // that is not a DatasetOp, makes this throw.
        DatasetOp op = (DatasetOp) Class.forName(DatasetMethods.class.getPackage().getName() + "."
            + id.substring(DATASET.length()) + "Op").newInstance();
        op._id = studyId;
        StringBuffer used = new StringBuffer();
        for (Iterator i = method.getParameters().iterator(); i.hasNext();) {
            NSParameter parameter = (NSParameter) i.next();
            String value = (String) params.get(parameter);
            set(op, parameter.getShortID(), value);
            used.append(' ').append(value);
        }

        // the study's derived variables, and those of them the request uses
        Hashtable session = new Hashtable();
        Hashtable labels = new Hashtable();
        Hashtable derived = new Hashtable();
        // Only variables with an expression are read; session maps name to expression, and labels
        // keeps only the non-null labels.
        List rows = EntityBean.query("SELECT name, label, expression FROM VariableEJB WHERE studyID=?"
            + " AND expression IS NOT NULL", new Object[] {studyId});
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = (Object[]) rows.get(i);
            session.put(row[0], row[2]);
            if (row[1] != null)
                labels.put(row[0], row[1]);
        }
        // A token enters derived only when FileOp reads it as a variable of a derived file and the
        // study defines that name, so repeated tokens give one entry.
        for (StringTokenizer t = new StringTokenizer(used.toString()); t.hasMoreTokens();) {
            String token = t.nextToken();
            String name = FileOp.getVarName(token);
            if (FileOp.isVariable(token) && FileOp.isDerived(FileOp.getFileID(token)) && session.containsKey(name))
                derived.put(name, session.get(name));
        }
        op.set_session(session);
        op.set_labels(labels);
        op.set_derived(derived);
        // Runs after the parameter setters so that a reference the request supplied is kept; only
        // a blank one is built from what CreateVar.createList yields for each used expression.
        if (StringUtils.isWhitespace(op.get_reference()) && !derived.isEmpty()) {
            StringBuffer reference = new StringBuffer();
            for (Enumeration e = derived.elements(); e.hasMoreElements();) {
                for (Iterator i = CreateVar.createList((String) e.nextElement(), session, true).iterator(); i.hasNext();)
                    reference.append(i.next()).append(' ');
            }
            op.set_reference(reference.toString().trim());
        }

        // Download ops also need the study's data file locations and the server part of the object
        // URL; they run as DownloadOp, and every other op runs as StatOp.
        if (op instanceof Download) {
            Vector files = new Vector();
            for (Iterator i = study.getFiles().iterator(); i.hasNext();)
                files.add(TelnebexConfig.getDataFile(studyId, ((DatafileLocal) i.next()).getDdiDatafileID()));
            ((Download) op).set_datafiles(files);
            ((Download) op).set_requestUrl(URLUtils.getServer(obj));
            return ((DownloadOp) op).run();
        }
        return ((StatOp) op).run();
    }

    /** Calls set_&lt;name&gt;(value), or set_&lt;name&gt;(Boolean) when the op has no String setter. */
    static void set(Object op, String name, String value) throws Exception {
        Method[] methods = op.getClass().getMethods();
        Method setter = null;
        for (int i = 0; i < methods.length; i++) {
            Class[] types = methods[i].getParameterTypes();
            // A String setter wins even when a Boolean one was found first; a Boolean setter is
            // taken only while none is chosen yet.
            if (methods[i].getName().equals("set_" + name) && types.length == 1
                    && (types[0] == String.class || types[0] == Boolean.class && setter == null))
                setter = methods[i];
        }
        // A parameter without a matching setter is ignored.
        if (setter == null)
            return;
        try {
            // Boolean.valueOf yields true only for "true" in any case, so null or any other text
            // becomes false.
            setter.invoke(op, new Object[] {setter.getParameterTypes()[0] == String.class ? (Object) value
                : Boolean.valueOf(value)});
        } catch (InvocationTargetException e) {
            // Unwraps the setter's own exception so the caller sees it instead of the reflection
            // wrapper.
            throw (Exception) e.getTargetException();
        }
    }
}
