/*
 * Checks the access-control policy compiler on the sample.acu resource, which tables() locates
 * once after switching run-time mode on and initialising the tables. Before parsing, each test
 * except syntaxErrorIsReported puts ParserManager.getManager() into test mode, either directly or
 * through refusal(). Rejected policies are checked through their exception messages, built from
 * MINIMAL or variants of it. The proxy test hands the written sources to the system Java compiler
 * with the running classpath.
 */
package telnebex.server.acu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Test;

import telnebex.ejbean.NEOOMLocal;
import telnebex.ejbean.faster.StudyLocal;
import telnebex.server.acu.parser.ParserManager;
import telnebex.server.acu.parser.Policy;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.server.service.TableControl;

/**
 * Compiles a small policy (sample.acu) in test mode, and into security proxy sources that compile
 * against the server's classes. Parsing writes the policy's catalog hierarchy into the database.
 */
public class AccessControlUnitTest {

    /**
     * Set once by tables() and read by the three tests that parse the sample policy.
     */
    static File policy;

    @BeforeClass
    public static void tables() throws Exception {
        // The static flag is switched on before TableControl.init() so the tables are prepared
        // under run-time settings, and it stays set for every later test.
        TelnebexProperties.isRunTime = true;
        new TableControl().init();
        // The resource's URL is resolved through toURI() into a File, so sample.acu must be a
        // plain file on the classpath, not an entry inside a jar.
        policy = new File(AccessControlUnitTest.class.getResource("sample.acu").toURI());
    }

    @Test
    public void policyParsedInTestModeGivesItsRules() throws Exception {
        ParserManager pm = ParserManager.getManager();
        pm.setTest(true);
        pm.parse(policy);
        // getResult().value is an Object, and after a test-mode parse of this policy it holds a
        // Policy.
        Policy result = (Policy) pm.getResult().value;
        assertEquals("Sample policy", result.getTitle());
        // getFinalPermissions() is keyed by interface class, each key mapping to a list of rules:
        // the sample gives two classes, two rules for StudyLocal and one for NEOOMLocal.
        assertEquals(2, result.getFinalPermissions().size());
        assertEquals(2, ((List) result.getFinalPermissions().get(StudyLocal.class)).size());
        assertEquals(1, ((List) result.getFinalPermissions().get(NEOOMLocal.class)).size());
    }

    @Test
    public void createSourceFilesWritesProxiesThatCompile() throws Exception {
        ParserManager.getManager().setTest(true);
        File dest = Files.createTempDirectory("acu").toFile();
        // On success createSourceFiles returns a progress text rather than nothing, and this exact
        // text, trailing newline included, is what a clean run gives.
        assertEquals("parsing done without errors\nFiles created\n", AccessControlUnit.createSourceFiles(policy, dest, false));
        File study = new File(dest, "telnebex/ejbean/faster/StudySecurityProxy.java");
        String source = new String(Files.readAllBytes(study.toPath()));
        // The whole generated source is passed as the assertion message, so a failure shows the
        // file that lacks the rule condition or the LIKE lookup.
        assertTrue(source, source.contains("And(UserIs(\"registered\"),"));
        assertTrue(source, source.contains("getObjects(getProxyClass(),tmpUniverse,path,value,LIKE,null)"));
        // javac arguments: classes go into dest, the classpath is the test's own so the proxies
        // resolve the server's classes, and the three generated sources are compiled in one run.
        List<String> args = new ArrayList<String>();
        args.add("-d");
        args.add(dest.getPath());
        args.add("-cp");
        args.add(System.getProperty("java.class.path"));
        args.add(study.getPath());
        args.add(new File(dest, "telnebex/ejbean/NEOOMSecurityProxy.java").getPath());
        args.add(new File(dest, "telnebex/ejbean/security/Hierarchy.java").getPath());
        // JavaCompiler.run returns 0 only when compilation succeeds, and the null streams send
        // diagnostics to System.err. On a runtime without a compiler, getSystemJavaCompiler()
        // returns null and this line throws.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
    }

    @Test
    public void proxiesThatCannotBeWrittenFail() throws Exception {
        ParserManager.getManager().setTest(true);
        // A regular file is given where a directory is expected, so writing proxy sources beneath
        // it cannot succeed.
        File notADirectory = File.createTempFile("acu", ".txt");
        notADirectory.deleteOnExit();
        try {
            AccessControlUnit.createSourceFiles(policy, notADirectory, false);
            // Reached only if createSourceFiles returned normally; any Exception it throws counts
            // as the expected failure.
            fail();
        } catch (Exception expected) {
        }
    }

    @Test
    public void syntaxErrorIsReported() throws Exception {
        try {
            ParserManager.getManager().parseString("POLICYTITLE = \"Broken\".\nRULES\nUSERS CAN.\n");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("at line 3"));
        }
    }

    static final String MINIMAL = "POLICYTITLE = \"x\".\nHIERARCHY USERS END\nHIERARCHY PROJECTS END\nHIERARCHY PURPOSES END\n"
        + "HIERARCHY ACTION END\nHIERARCHY OBJECTS END\nRULES\nUSERS CAN USE OBJECTS.\n";

    /** The message a policy is refused with, or null. */
    static String refusal(String source) {
        // Test mode is set on every call. A successful parse returns null, so callers can
        // assertNull on acceptance or search the message on refusal.
        try {
            ParserManager.getManager().setTest(true);
            ParserManager.getManager().parseString(source);
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * The timeout turns a scanner that never returns on one of these inputs into a failed test
     * instead of a hung run.
     */
    @Test(timeout = 20000)
    public void scannerErrorsAreReported() throws Exception {
        // An empty comment before the policy must be skipped, so MINIMAL still parses and refusal
        // gives null.
        assertNull(refusal("/**/ " + MINIMAL));
        assertTrue(refusal(MINIMAL + "/* open").contains("comment is not closed"));
        assertTrue(refusal(MINIMAL + "~").contains("near '~'"));
        String message = refusal(MINIMAL + "3.5");
        assertTrue(message, message.contains("at line 9 near '3.5'"));
    }

    @Test
    public void unknownPropertyIsNamed() throws Exception {
        // The only rule becomes conditional on a USERS property that does not exist, and the error
        // must name it.
        String message = refusal(MINIMAL.replace("OBJECTS.", "OBJECTS IF USERS/nosuch = \"x\"."));
        assertTrue(message, message.contains("nosuch is neither a property nor a method"));
    }
}
