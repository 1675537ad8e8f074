/*
 * Loads the codebook.xml resource into the database once per class through DDIParser and a
 * LoadControl over a MysqlDBAdaptor, after deleting rows left by an earlier load of the same
 * study. The tests read the study back through the entity-bean homes, EJB QL, plain SQL and the
 * repository Query language. Two tests use no loaded data: one checks that adaptors keep separate
 * connections, the other checks DDISkeleton's gzip output.
 */
package telnebex.server.ddi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import telnebex.api.utils.FileUtils;
import telnebex.container.EJBContainer;
import telnebex.ejbean.EntityBean;
import telnebex.ejbean.TelnebexBean;
import telnebex.ejbean.common.ServerMainBean;
import telnebex.ejbean.faster.StudyLocal;
import telnebex.ejbean.faster.VariableLocal;
import telnebex.server.admin.FileOp;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.server.ddi.adaptors.MysqlDBAdaptor;
import telnebex.server.repository.Query;
import telnebex.server.service.TableControl;

/**
 * Loads a small codebook into the database started by bin/db-start.sh and reads it back through
 * the entity beans and the repository query language.
 */
public class DDILoadTest {

    @BeforeClass
    public static void load() throws Exception {
        TelnebexProperties.isRunTime = true;
        new TableControl().init();
        EJBContainer.deploy();
        // The study table is keyed by id and the dependent tables by studyID. Clearing them first
        // keeps the row counts asserted below exact.
        EntityBean.update("DELETE FROM StudyEJB WHERE id='http://example.org/test1'", new Object[0]);
        String[] tables = {"VariableEJB", "CategoryStatisticEJB", "SectionEJB", "DatafileEJB"};
        for (int i = 0; i < tables.length; i++) {
            EntityBean.update("DELETE FROM " + tables[i] + " WHERE studyID='http://example.org/test1'", new Object[0]);
        }
        MysqlDBAdaptor adaptor = new MysqlDBAdaptor();
        InputStream in = DDILoadTest.class.getResourceAsStream("codebook.xml");
        new DDIParser(new LoadControl(adaptor, true, false, true)).parseDDI(in);
        in.close();
        // Closes the connection this adaptor opened once parseDDI has consumed the stream.
        adaptor.closeConnection();
    }

    @Test
    public void readsTheStudyAndItsVariablesBack() throws Exception {
        StudyLocal study = ServerMainBean.getStudyHome().findByKey("http://example.org/test1");
        assertEquals("Health and work survey", study.getLabel());
        assertEquals(0, study.getNumCubes().intValue());
        // The study's first file carries the DDI datafile ID F1 from the codebook.
        assertEquals("F1", ((telnebex.ejbean.faster.DatafileLocal) study.getFiles().iterator().next()).getDdiDatafileID());

        // Ordering by position puts sex (position 1) before age in the iteration below.
        Collection variables = TelnebexBean.getVariableHome().EJBQuery(
            "SELECT OBJECT(v) FROM Variable v WHERE v.studyID='http://example.org/test1' ORDER BY v.position");
        assertEquals(2, variables.size());
        Iterator i = variables.iterator();
        VariableLocal sex = (VariableLocal) i.next();
        // A variable's id is the study id, an underscore and the DDI variable ID.
        assertEquals("http://example.org/test1_V1", sex.getId());
        assertEquals("sex", sex.getName());
        assertEquals("Sex of respondent", sex.getLabel());
        assertEquals(1, sex.getPosition().intValue());
        assertEquals("http://example.org/test1", sex.getStudy().getId());
        assertEquals("age", ((VariableLocal) i.next()).getName());
        // Exactly two category rows belong to the sex variable.
        assertEquals(2, EntityBean.queryColumn("SELECT label FROM CategoryStatisticEJB WHERE variableID='http://example.org/test1_V1'",
            new Object[0]).size());
        // The column's first value is compared through its toString form.
        assertEquals("2001-06-30", EntityBean.queryColumn("SELECT periodEnd FROM StudyEJB WHERE id='http://example.org/test1'",
            new Object[0]).get(0).toString());
    }

    @Test
    public void runsARepositoryQuery() throws Exception {
        // Only age's label contains 'years', so exactly one id comes back, ending in _V2.
        Vector ids = Query.newQuery("GET Variable WHERE Variable.studyId == 'http://example.org/test1' AND Variable.label CONTAINS 'years'"
            + " ORDER BY ASCENDING Variable.position").execute(TelnebexProperties.getJdbcDataSource());
        assertEquals(1, ids.size());
        assertEquals("http://example.org/test1_V2", ids.get(0));
        // The search term is lowercase and must still match the loaded study.
        Vector studies = Query.newQuery("GET Study WHERE Study.title CONTAINS 'health'")
            .execute(TelnebexProperties.getJdbcDataSource());
        assertNotNull(studies);
        assertEquals("http://example.org/test1", studies.get(0));
        // The IN list mixes single and double quotes, one value holding an apostrophe. Only sex
        // exists among the two, so exactly one id comes back.
        ids = Query.newQuery("GET Variable WHERE Variable.studyId == 'http://example.org/test1' AND Variable.name IN ('sex', \"it's\")")
            .execute(TelnebexProperties.getJdbcDataSource());
        assertEquals(1, ids.size());
    }

    /** An adaptor's connection stays open while another adaptor opens and closes its own. */
    @Test
    public void adaptorsKeepTheirOwnConnections() throws Exception {
        MysqlDBAdaptor first = new MysqlDBAdaptor();
        Connection connection = first.getConnection();
        new MysqlDBAdaptor().closeConnection();
        assertFalse(connection.isClosed());
        first.closeConnection();
    }

    /** The skeleton keeps the text of mixed content in its place and leaves the categories out. */
    @Test
    public void skeletonKeepsMixedContent() throws Exception {
        File ddi = File.createTempFile("telnebex", ".xml");
        ddi.deleteOnExit();
        // Expected result: the txt content stays in place with a newline before again and after
        // each closing tag, and the catgry element is gone.
        FileUtils.writeAll(ddi, "<codeBook><txt>Hello <emph>world</emph> again</txt><catgry><labl>Male</labl></catgry></codeBook>", "UTF-8");
        new DDISkeleton().create(ddi);
        // DDISkeleton writes its result beside the input with a gz extension, and
        // FileOp.setExtension gives that path.
        File skeleton = new File(FileOp.setExtension(ddi, "gz"));
        skeleton.deleteOnExit();
        String text = new String(new GZIPInputStream(new FileInputStream(skeleton)).readAllBytes(), "UTF-8");
        assertTrue(text, text.contains("<codeBook><txt>Hello <emph>world</emph>\nagain</txt>\n</codeBook>"));
    }
}
