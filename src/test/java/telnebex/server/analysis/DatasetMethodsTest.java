/*
 * Once per class, loads study ana1 from the codebook.xml resource through DDIParser, adds a
 * derived variable, writes empty F1 and F2 data files, then starts the embedded Jetty server and
 * the client protocol. Most tests call a Dataset method on the study through call(), which builds
 * the request URL and executes it as a Bookmark, then check the returned MIMEObject's type, status
 * or content. download() follows the URL returned by the Download method and reads the first line
 * of each zip entry. The last two tests use DownloadOp and CommandExecutor directly, without HTTP.
 */
package telnebex.server.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import telnebex.api.Bookmark;
import telnebex.api.MIMEObject;
import telnebex.api.utils.FileUtils;
import telnebex.container.EJBContainer;
import telnebex.container.JBoss;
import telnebex.ejbean.EntityBean;
import telnebex.ejbean.common.ServerMainBean;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.server.ddi.DDIParser;
import telnebex.server.ddi.LoadControl;
import telnebex.server.ddi.adaptors.MysqlDBAdaptor;
import telnebex.server.service.CommandExecutor;
import telnebex.server.service.TableControl;
import telnebex.server.service.TelnebexClient;
import telnebex.server.translation.ServerTranslation;

/**
 * The analysis methods of a study over HTTP (in-process web application, the database started by
 * bin/db-start.sh, the engine stand-ins in bin/linux): a study loaded from its DDI, with a derived
 * variable and its data file in the data directory.
 */
public class DatasetMethodsTest {

    /**
     * Namespace of the method URIs: a parameter's key is this prefix, the method name, '#' and the
     * parameter name.
     */
    static final String M = "http://www.telnebex.org/rdf/Dataset/";

    /**
     * Kept so stop() can shut the server down after all tests.
     */
    static org.eclipse.jetty.server.Server jetty;

    @BeforeClass
    public static void start() throws Exception {
        TelnebexProperties.isRunTime = true;
        new TableControl().init();
        EJBContainer.deploy();
        EJBContainer.createServer();
        // Clears rows from a previous load of ana1 so the parse below starts from none: the study
        // table is keyed by id, the dependent tables by studyID.
        EntityBean.update("DELETE FROM StudyEJB WHERE id='ana1'", new Object[0]);
        String[] tables = {"VariableEJB", "CategoryStatisticEJB", "SectionEJB", "DatafileEJB"};
        for (int i = 0; i < tables.length; i++) {
            EntityBean.update("DELETE FROM " + tables[i] + " WHERE studyID='ana1'", new Object[0]);
        }
        // This adaptor is given to LoadControl and closed only after parseDDI has read the whole
        // stream.
        MysqlDBAdaptor adaptor = new MysqlDBAdaptor();
        InputStream in = DatasetMethodsTest.class.getResourceAsStream("codebook.xml");
        new DDIParser(new LoadControl(adaptor, true, false, true)).parseDDI(in);
        in.close();
        adaptor.closeConnection();
        // Adds the derived variable agesq, defined as an expression over age in F1;
        // derivedVariableIsComputed later requests it as agesq.F0.
        ServerMainBean.getStudyHome().findByKey("ana1").ImportDerivedVariable("agesq", "Age squared", null,
            "age.F1 * age.F1", new Integer(3), null);
        // The tests ask for variables of files F1 and F2, and the data files at these configured
        // paths are written empty.
        FileUtils.writeAll(TelnebexConfig.getDataFile("ana1", "F1"), "", "UTF-8");
        FileUtils.writeAll(TelnebexConfig.getDataFile("ana1", "F2"), "", "UTF-8");
        // The web server starts only after the beans and data exist, and the client protocol is
        // set up before any call() runs.
        jetty = JBoss.startWeb();
        TelnebexClient.protocolInit();
    }

    @AfterClass
    public static void stop() throws Exception {
        jetty.stop();
    }

    /** The method invoked on the study with its parameters ("name=value&..."). */
    static MIMEObject call(String method, String params) throws Exception {
        // Example: call("Descriptive", "variables=agesq.F0") appends the encoded method key with
        // value M+"Descriptive", then the encoded M+"Descriptive#variables" with value agesq.F0.
        // Every key and value is URL-encoded, so spaces and '#' survive.
        StringBuffer url = new StringBuffer(TelnebexClient.getServerUrl() + "/obj/fStudy/ana1?"
            + URLEncoder.encode("http://www.telnebex.org/rdf/method", "UTF-8") + "=" + URLEncoder.encode(M + method, "UTF-8"));
        // Each pair is split on its first '=' only, so a value may itself contain '='. "weights="
        // gives an empty value, but a pair with no '=' at all makes pair[1] throw
        // ArrayIndexOutOfBoundsException.
        String[] pairs = params.split("&");
        for (int i = 0; i < pairs.length; i++) {
            String[] pair = pairs[i].split("=", 2);
            url.append("&" + URLEncoder.encode(M + method + "#" + pair[0], "UTF-8") + "=" + URLEncoder.encode(pair[1], "UTF-8"));
        }
        return new Bookmark(new URL(url.toString())).execute();
    }

    @Test
    public void frequencyTables() throws Exception {
        // The two variables share one value, separated by a space. Because the data files are
        // empty, the expected output lists the variables with no figures.
        MIMEObject result = call("Frequency", "variables=sex.F1 age.F1&addEmptyCategories=true&weights=&condition=");
        assertEquals("text/telnebex-stat", result.getType());
        assertEquals("<statOutput><freq><variable name=\"sex\"/><variable name=\"age\"/></freq></statOutput>",
            result.getContent().trim());
    }

    @Test
    public void tabulationOfTwoFiles() throws Exception {
        // The variables come from two files, F1 and F2, and a key variable is named for each file.
        MIMEObject result = call("Tabulation", "variables=sex.F1 BY income.F2&keys=id.F1 id.F2&condition=&weights=&mergeVariables=");
        assertEquals("<statOutput><ntab><variable name=\"sex\"/><variable name=\"income\"/></ntab></statOutput>",
            result.getContent().trim());
    }

    @Test
    public void regressionNeedsItsVariables() throws Exception {
        MIMEObject result = call("MultipleRegression", "variables=age.F1");
        // One variable is not enough for the regression: the server answers with status 500 and
        // the message in the content instead of the call throwing.
        assertEquals(500, result.getStatusCode());
        assertTrue(result.getContent(), result.getContent().contains("No variables were selected"));
    }

    @Test
    public void derivedVariableIsComputed() throws Exception {
        MIMEObject result = call("Descriptive", "variables=agesq.F0 sex.F1");
        assertTrue(result.getContent(), result.getContent().contains("<variable name=\"agesq\" label=\"Age squared\"/>"));
    }

    /** The first line of each file in the zip at the URL the download gives. */
    static String download(String params) throws Exception {
        // The Download method returns a URL as its content, under the server's temp download path
        // and ending in the study's zip name.
        String url = call("Download", params).getContent().trim();
        assertTrue(url, url.startsWith(TelnebexClient.getServerUrl() + "/telnebex/temp/download"));
        assertTrue(url, url.endsWith("/ana1.zip"));
        ZipInputStream zip = new ZipInputStream(new URL(url).openStream());
        StringBuffer files = new StringBuffer();
        // Each entry is read through a fresh reader over the zip stream and only its first line is
        // kept; getNextEntry then skips whatever the reader left unread.
        for (ZipEntry e; (e = zip.getNextEntry()) != null;)
            files.append(e.getName() + ": " + new BufferedReader(new InputStreamReader(zip)).readLine() + "\n");
        zip.close();
        return files.toString();
    }

    @Test
    public void downloadGivesTheZipURL() throws Exception {
        // A single SPSS file is made for F1, and its first line names the format and the variable.
        assertEquals("ana1_F1.por: SPSS sex\n", download("format=SPSS&variables=sex.F1"));
    }

    @Test
    public void downloadListsAKeyOnce() throws Exception {
        // age is requested and sex is given as a key, yet the header names each variable only
        // once.
        assertEquals("ana1_F1.dta: STATA age,sex\n", download("format=STATA&variables=age.F1&keys=sex.F1"));
    }

    /** A conversion that runs past the timeout is stopped and reported. */
    @Test(timeout = 10000)
    public void aStalledConversionIsStopped() throws Exception {
        try {
            // The command sleeps 60 seconds while 500 is passed as the timeout, so only the
            // timeout can end it within the test's 10000 ms bound.
            new DownloadOp().execute_download(new String[] {"sleep", "60"}, 500);
            fail();
        } catch (Exception e) {
            // The message must equal translation 37 exactly.
            assertEquals(ServerTranslation.translate(37), e.getMessage());
        }
    }

    /** An engine under a path with a space runs, its arguments on standard input (as StatOp runs it). */
    @Test
    public void anEngineUnderAPathWithASpaceRuns() throws Exception {
        // The temporary directory's name contains a space, so the engine's path does too.
        File engine = new File(Files.createTempDirectory("stat engine").toFile(), "engine");
        // The script copies its standard input to its output, so the result shows what executeCmd
        // fed it: the argument a b, quoted, on one line.
        FileUtils.writeAll(engine, "#!/bin/sh\ncat\n", "UTF-8");
        engine.setExecutable(true);
        assertEquals("\"a b\"\n", new CommandExecutor().executeCmd(new String[] {engine.getPath(), "a b"}, "UTF-8"));
    }
}
