package telnebex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URL;
import java.util.Iterator;

import org.junit.Test;

import telnebex.rdf.NSMethod;
import telnebex.rdf.NSParameter;
import telnebex.rdf.RDFDB;
import telnebex.rdf.RDFObject;

public class MethodInvocationTest {

    static final String TAB = "http://www.telnebex.org/rdf/Dataset/Tabulation";

    /** Shaped like an APIMaker client class with one method. */
    public static class Study extends RDFObject {
        public Study(RDFDB db, URL id) throws Exception {
            super(db, id);
        }

        public Bookmark Tabulation(String variables, String weights) throws Exception {
            Parameters pars = new Parameters();
            pars.put(TAB + "#variables", variables);
            pars.put(TAB + "#weights", weights);
            return MethodInvocation.getOpBookmark(this, new URL(TAB), pars);
        }
    }

    @Test
    public void invocationUrlParsesBackIntoMethodAndParameters() throws Exception {
        NetDB db = new NetDB();
        db.loadBasics();
        db.load("<r:RDF xmlns:r='http://www.w3.org/1999/02/22-rdf-syntax-ns#'"
            + " xmlns:s='http://www.w3.org/TR/1999/PR-rdf-schema-19990303#' xmlns:t='http://www.telnebex.org/rdf/'>"
            + "<s:Class r:about='http://www.telnebex.org/rdf/Dataset'/>"
            + "<s:Class r:about='" + TAB + "'><s:subClassOf r:resource='http://www.telnebex.org/rdf/Method'/>"
            + "<s:domain r:resource='http://www.telnebex.org/rdf/Dataset'/></s:Class>"
            + "<t:Parameter r:about='" + TAB + "#variables'><s:domain r:resource='" + TAB + "'/>"
            + "<s:range r:resource='http://www.telnebex.org/rdf/String'/></t:Parameter>"
            + "<t:Parameter r:about='" + TAB + "#weights'><s:domain r:resource='" + TAB + "'/>"
            + "<s:range r:resource='http://www.telnebex.org/rdf/String'/></t:Parameter></r:RDF>");

        Study study = new Study(db, new URL("http://127.0.0.1:8080/obj/fStudy/S1"));
        URL url = study.Tabulation("v1.F1 BY v2.F1", null).getURL();

        assertEquals("/obj/fStudy/S1", MethodInvocation.getObjID(url.toString()));
        Parameters pars = new Parameters();
        NSMethod method = (NSMethod) db.lookup(pars.parseMethodQuery(url.getQuery()));
        assertEquals(TAB, method.getID().toString());
        Iterator i = method.getParameters().iterator();
        NSParameter variables = (NSParameter) i.next();
        assertEquals("v1.F1 BY v2.F1", pars.get(variables));
        assertEquals(StringType.class, variables.getRange().getClass());
        assertNull(pars.get(i.next()));
    }
}
