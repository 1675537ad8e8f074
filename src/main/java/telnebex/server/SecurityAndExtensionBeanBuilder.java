/*
 * Drives a command-line and in-server workflow that regenerates access-control proxy sources from
 * a policy file, compiles extension code, repackages the deployed ear and, when needed, rebuilds
 * the server jar and reboots the server. main turns one flag word into booleans and then runs the
 * clean, proxy-generation, extension and restore steps in a fixed order. Nearly every build step
 * is a target of the Ant file acu.xml, run through runAntTarget. Failures are kept as message and
 * error text on one lazily created shared instance, which later steps and getError read back.
 * Integer results mean -1 failure, 0 done, 1 deferred to server startup and 3 nothing to do.
 */
package telnebex.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.Date;
import java.util.Vector;

import javax.net.ssl.SSLHandshakeException;

import telnebex.api.utils.StringUtils;
import telnebex.api.utils.Timer;
import telnebex.server.acu.AccessControlUnit;
import telnebex.server.acu.parser.ParserManager;
import telnebex.server.admin.FileOp;
import telnebex.server.admin.TelnebexAdmin;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.configuration.TelnebexUtils;
import telnebex.server.translation.ServerTranslation;
import telnebex.util.ZipUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Builds the ACU proxy code and the server extension.
 * <p/>
 * The policy is read from ConfigDir/current_policy.acu. Extension sources are
 * taken from:
 * <ul>
 * <li>ConfigDir/ext/nesstarbeans - the folder where the ACU source files are
 * generated</li>
 * <li>ConfigDir/ext/neoom2ejb - code added to the neoom2ejb ear</li>
 * <li>ConfigDir/ext/nesstarsrc - sources that are compiled into the
 * telnebex-server.jar</li>
 * </ul>
 * The image of the new ear is assembled in ConfigDir/image/neoom2ejb. The
 * actual work is done by targets of the Ant build file ConfigDir/acu.xml.
 */

public class SecurityAndExtensionBeanBuilder {

    public static final String NESSTARBEANS = "ext/nesstarbeans";
    /**
     * Output folder for generated proxy sources; need2Compile also scans it for stale classes.
     */
    public static final File ext_nesstarbeans = new File(TelnebexConfig.getConfigDir(), NESSTARBEANS);
    public static final String NESSTARSRC = "ext/nesstarsrc";
    public static final String POLICY_FILE = "current_policy.acu";
    private static String policy = "";
    /**
     * Read through isBeanBuilderInside so that reboot picks TelnebexAdmin when true and
     * TelnebexUtils when false.
     */
    private static boolean isInside = false;

    private static final String NEOOM2EJB = "ext/neoom2ejb";
    private static final String EXTDEPLOY = TelnebexConfig.getConfigDir() + "/ext/deploy";

    private static final String EAR_POLICY_FILE = "policy.acu";

    /**
     * Policy that proxy generation parses and that update copies into the ear image as policy.acu.
     */
    private static File acu = new File(TelnebexConfig.getConfigDir(), POLICY_FILE);
    private static File image = new File(TelnebexConfig.getConfigDir(), "image");
    /**
     * Staging folder of the ear image; update drops policy.acu here before the ear target packs
     * it.
     */
    private static File ear = new File(image, "neoom2ejb");
    /**
     * Deployed ear: earIsChanged compares its timestamp with default_earFile, and createProxyCode
     * extracts its policy.acu.
     */
    private static File jboss_earFile = TelnebexConfig.getDeployEarFile();
    private static File default_earFile = new File(EXTDEPLOY, "neoom2ejb.ear");

    private static File ext_nesstarsrc = new File(TelnebexConfig.getConfigDir(), NESSTARSRC);
    private static File ext_neoom2ejb = new File(TelnebexConfig.getConfigDir(), NEOOM2EJB);

    private static Log logger = LogFactory.getLog(SecurityAndExtensionBeanBuilder.class);

    private static SecurityAndExtensionBeanBuilder instance;

    /**
     * Created on first use; it holds the message and error strings shared by the static helpers.
     */
    private static SecurityAndExtensionBeanBuilder getInstance() {
        if (instance == null) {
            instance = new SecurityAndExtensionBeanBuilder();
        }
        return instance;
    }

    /**
     * Only args[0] is read; any further arguments are ignored.
     */
    public static void main(String args[]) throws Exception {
        logger.debug("arguments " + StringUtils.toString(args));
        TelnebexConfig.setStandAlone();

        //1. Make sure the destination dirs are in place
        if (!ext_nesstarbeans.exists()) {
            // These folders are created before arguments are checked, so even a help run leaves
            // them in place.
            ext_nesstarbeans.mkdirs();
        }
        if (!ext_neoom2ejb.exists()) {
            ext_neoom2ejb.mkdirs();
        }

        boolean help = false;
        boolean isUpdate = false;
        boolean isACU = false;
        boolean isExtension = false;
        boolean isTest = false;
        boolean defaultServer = false;
        boolean restore = false;
        boolean isBuild = false;
        boolean clean = false;

        boolean validArg = false;

        if (args.length == 0)
            help = true;
        else {
            String arg = args[0];
            // Matched case-insensitively and checked before the letter flags, so "default" does
            // not act as its letters e, a, u and t.
            if (arg.equalsIgnoreCase("default")) {
                defaultServer = true;
                validArg = true;
            } else {
                // Letters combine in any order and repeats are harmless; for "ut", isUpdate and
                // isTest are set. Unknown letters are skipped.
                for (int i = 0, length = arg.length(); i < length; i++) {
                    char c = arg.charAt(i);
                    if (c == 'r') {
                        restore = true;
                        validArg = true;
                    } else if (c == 'u') {
                        isUpdate = true;
                        validArg = true;
                    } else if (c == 'h') {
                        help = true;
                        validArg = true;
                    } else if (c == 'a') {
                        isACU = true;
                        validArg = true;
                    } else if (c == 'e') {
                        isExtension = true;
                        validArg = true;
                    } else if (c == 'c') {
                        clean = true;
                        validArg = true;
                    } else if (c == 't') {
                        isTest = true;
                        validArg = true;
                    } else if (c == 'b') {
                        isBuild = true;
                        validArg = true;
                    }
                }
            }

            // A word with no known letter, such as "xz", falls back to the help text.
            if (!validArg)
                help = true;
        }

        if (help) {
            printInstructions();
            return;
        }

        // A restore ends the run here, so no other step runs with it.
        if (defaultServer) {
            logger.debug("restoring server");
            if (restoreDefaultSettings() < 0)
                throw new Exception("restoring default settings failed: " + getError());
            return;
        }

        if (restore) {
            logger.debug("restoring database");
            restoreDatabase();
        }

        if (clean) {
            cleanSource("clean.compiled.classes");
            cleanSource("clean.source");
        }

        // The 'a' flag returns at once, so e, u, b, the test cleanup and cleanImage are skipped;
        // "at" only generates proxies in test mode.
        if (isACU) {

            createProxyCode(isTest);

            return;
        }

        if (isExtension) {
            if (createExtension(isTest) < 0)
                throw new Exception(ServerTranslation.translate(750));
        }

        // Proxies are regenerated and the extension rebuilt, then the policy is parsed again
        // through ParserManager. With "ue" the extension step runs twice, and the second run may
        // return 3 when the first left every class up to date.
        if (isUpdate) {
            createProxyCode(isTest);

            if (createExtension(isTest) < 0)
                throw new Exception(ServerTranslation.translate(750));

            ParserManager.getManager().parse(new File(TelnebexConfig.getConfigDir(), POLICY_FILE));
        }

        // Removing compiled classes after a test makes need2Compile find missing .class files, so
        // the next run rebuilds.
        if (isTest) {
            cleanSource("clean.compiled.classes");
        }

        if (isBuild) {
            reloadACUCategories();
        }

        // Reached only when no earlier step threw.
        cleanImage();
    }

    private static void printInstructions() {
        System.out.println("\n\nSynopsis:\n");
        System.out.println("compile_ext |default|u|a|e|t|c|r|b|");
        System.out.println("\nWhere options mean:");
        System.out.println("'default'   remove custom ACU and extension and restore default ACU");
        System.out.println("'u'         update both ACU and extension");
        System.out.println("'a'         acu-update - Apply ACU policies from current-policy.acu");
        System.out.println("'e'         ext-update - Update the extension");
        System.out.println("'t'         test - test the code in the extension, check ACU and Java files. The 't' \n            parameter can be used alone or together with other commmands");
        System.out.println("'c'         clean extension - delete all the classes and sources generated in the    \n            extension. Can be used together with other commands");
        System.out.println("'r'         restore - restore the database structure deleting any hierarchy created  \n            by the parser");
        System.out.println("'b'         build - build and install classes implementing the current ACU rules");

        System.out.println("\n\nExamples:");
        System.out.println("compile_ext default");
        System.out.println("compile_ext u");
        System.out.println("compile_ext ut");
        System.out.println("compile_ext t");
    }

    /**
     * Failures are only logged, so main goes on with the steps that follow.
     */
    private static void restoreDatabase() {
        try {
            logger.debug("restoring database");
            ParserManager.deleteTree();
        } catch (Exception e1) {
            logger.error(e1, e1);
        }
    }

    /**
     * A failed clean target is logged and does not stop the run.
     */
    private static void cleanSource(String cleanTarget) {
        try {
            runAntTarget(cleanTarget);
        } catch (BuildException bex) {
            logger.error(bex, bex);
        }
    }

    private static void cleanImage() {
        try {
            runAntTarget("clean.image.dir");
        } catch (BuildException bex) {
            logger.error(bex, bex);
        }
    }

    /**
     * Returns 0 when the update zip target succeeds and -1 on BuildException; updateTelnebexJar
     * reads this result.
     */
    private static int createUpdate() {
        try {
            runAntTarget("create.update.zip");
            return 0;
        } catch (BuildException bex) {
            logger.error(bex, bex);
            return -1;
        }
    }

    public static void deleteOldProxies() {
        try {
            runAntTarget("clean.proxies");
        } catch (BuildException bex) {
            logger.error(bex, bex);
        }
    }

    /**
     * Regenerates the proxy sources only; nothing is compiled or deployed here.
     */
    public static void reloadACUCategories() {
        try {
            // Always runs a real, non-test generation. Failures are logged and rethrown.
            AccessControlUnit.createSourceFiles(acu, ext_nesstarbeans, false);
        } catch (Exception ex) {
            logger.error(ex, ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * used to create the ACU proxies, i.e the java classes and interfaces
     * generated from the current policy file
     *
     * @param isTest
     * @return <code>true</code> if no problems occurred
     */
    public static boolean createProxyCode(boolean isTest) {
        logger.debug("creating ACU Proxies (" + isTest + ")");

        try {
            if (!TelnebexConfig.getTemporaryDir().exists())
                TelnebexConfig.getTemporaryDir().mkdirs();

            // A missing policy is the one case that returns false; every other failure becomes a
            // RuntimeException.
            if (!acu.exists()) {
                logger.debug(POLICY_FILE + " doesn't exist");
                return false;
            }

            File current_acu = null;
            try {
                // The extracted copy is only checked for null and logged; a failed extraction does
                // not stop generation.
                current_acu = ZipUtil.getFile(jboss_earFile, EAR_POLICY_FILE, TelnebexConfig.getTemporaryDir());
            } catch (Exception ex) {
                logger.error(ex, ex);
            }

            if (current_acu == null)
                logger.debug("no policy loaded in the ear " + jboss_earFile);
            logger.debug("creating new policy " + policy);

            if (!image.exists())
                image.mkdirs();

            // parse returns true or throws, and the catch below wraps any throw again.
            return parse(acu, isTest);

        } catch (Exception ex) {
            logger.debug("Error in creating ACU code:" + ex.getMessage());
            logger.error(ex, ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Generates the source files for the given policy file.
     *
     * @param acu
     */
    private static boolean parse(File acu, boolean isTest) {
        logger.debug("parsing file " + acu + (isTest ? "(just testing)" : ""));
        try {
            AccessControlUnit.createSourceFiles(acu, ext_nesstarbeans, isTest);
            return true;
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }

    /**
     * Sizes the buffer from available() and fills it with one read; errors are logged and
     * rethrown.
     */
    public static byte[] read(File file) throws Exception {
        try {
            FileInputStream fis = new FileInputStream(file);
            byte data[] = new byte[fis.available()];
            fis.read(data);
            fis.close();
            return data;
        } catch (Exception ex) {
            logger.error(ex, ex);
            throw ex;
        }
    }

    /**
     * Updates the extension without running it as a test.
     */
    public static int createExtension() throws Exception {
        return createExtension(false);
    }

    /**
     * Rebuilds when the deployed ear is older than the one in ext/deploy or any .java under the
     * three source trees lacks a newer .class. Test runs only compile; other runs deploy through
     * update.
     */
    public static int createExtension(boolean isTest) throws Exception {
        logger.debug("createExtension with new policy " + policy + "[");

        int result = 0;

        try {

            if (earIsChanged() || need2Compile(ext_nesstarbeans) || need2Compile(ext_neoom2ejb) || need2Compile(ext_nesstarsrc)) {

                if (isTest)
                    result = compile();
                else
                    result = update();

            } else {
                logger.debug("no need for updating");
                setMessage("no need for updating");
                result = 3;
            }

            // Turns a -1 from compile or update into an exception so the catch below records the
            // translated message and the error text.
            if (result == -1)
                throw new Exception(getMessage());

        } catch (Exception ex) {
            logger.error(ex);
            logger.debug("]error in creating extension " + ex.getMessage());
            setMessage(ServerTranslation.translate(751) + " " + ex.getMessage());
            setError(ex.getMessage());
            result = -1;
        }

        logger.debug("]createExtension");

        return result;
        
    }

    /**
     * Returns 0 on success and -1 on failure. The server state is sampled before the restore
     * target because that target redeploys; a server that was up is polled until it answers and is
     * then rebooted.
     */
    public static int restoreDefaultSettings() {
    	
        logger.debug("restore[");
        
        try {

            boolean serverIsInitiallyUp = isServerUp();
            logger.debug("server is " + (serverIsInitiallyUp ? "UP" : "DOWN"));
            
            runAntTarget("restore.default.settings");

            if (serverIsInitiallyUp) {
                logger.debug("waiting server to go up again after the deployment");

                long start = System.currentTimeMillis();
                while (!isServerUp()) {
                    long elapsed = System.currentTimeMillis() - start;
                    // Elapsed time is checked before each 5 s sleep, so polling stops after the
                    // first check past 60 s; at 65000 ms the message gets "65". That exception
                    // reaches the generic catch, which returns -1 without setting message or
                    // error.
                    if (elapsed > 60000) {
                        Object params[] = {elapsed / 1000 + ""};
                        throw new Exception(ServerTranslation.translate(752, params));
                    }
                    Timer.sleep(5000);
                }

                reboot();
            }

        } catch (SSLHandshakeException se) {
            logger.error(se, se);
            setMessage(se.getMessage());
            setError(se.getMessage());
            return -1;
        } catch (BuildException bex) {
            logger.error(bex, bex);
            setMessage(bex.getMessage());
            setError(bex.getMessage());
            return -1;
        } catch (Exception e) {
            logger.error(e, e);
            return -1;
        } finally {
            logger.debug("]restore");
        }

        return 0;
    }

    /**
     * Test-mode build: it compiles only and deploys nothing, returning 0 or -1 with message and
     * error set.
     */
    private static int compile() {
        logger.debug("compile[");

        try {

            // A config tree with at least one .java file in ext/nesstarsrc means
            // telnebex-server.jar must be rebuilt too.
            boolean isTelnebexJarChanged = ext_nesstarsrc.exists() && !isEmpty(ext_nesstarsrc);
            logger.debug("telnebex-server.jar is changed: " + isTelnebexJarChanged);

            if (!isTelnebexJarChanged)
                runAntTarget("compile");
            else
                runAntTarget("compile.jar");

            return 0;

        } catch (BuildException bex) {
            logger.error(bex, bex);
            setMessage(bex.getMessage());
            setError(bex.getMessage());
            return -1;
        }
    }

    private static int update() {
        logger.debug("update[");

        try {
            // The policy goes into the image before the ear target runs, so the packed ear carries
            // it.
            if (acu.exists())
                FileOp.copyFile(acu, new File(ear, EAR_POLICY_FILE));

            boolean isTelnebexJarChanged = ext_nesstarsrc.exists() && !isEmpty(ext_nesstarsrc);
            logger.debug("telnebex-server.jar is changed: " + isTelnebexJarChanged);

            // Roles are cleared through ParserManager before the ear is redeployed.
            ParserManager.deleteAllRoles();

            runAntTarget("update.neoom2ejb.ear");

            // With no .java under ext/nesstarsrc only the ear is updated, and the result is 0.
            if (!isTelnebexJarChanged)
                return 0;

            runAntTarget("create.updated.packages");

            return updateTelnebexJar();

        } catch (SSLHandshakeException se) {
            logger.error(se, se);
            setMessage(se.getMessage());
            setError(se.getMessage());
            return -1;
        } catch (BuildException bex) {
            logger.error(bex, bex);
            setMessage(bex.getMessage());
            setError(bex.getMessage());
            return -1;
        } catch (Exception e) {
            logger.error(e, e);
            return -1;
        } finally {
            logger.debug("]update");
        }
    }

    /**
     * A running server gets the update zip, a cleaned image and a reboot, returning 0. A stopped
     * server has the jar replaced by an Ant target and the result is 1, since changes apply at
     * startup.
     */
    private static int updateTelnebexJar() throws Exception {
        logger.debug("trying to update server");

        if (isServerUp()) {
            logger.debug("server is up");

            int result = createUpdate();
            if (result == -1) {
                logger.debug(getMessage());
                return -1;
            }

            cleanImage();
            reboot();
            return 0;

        } else {
            logger.debug("server is down");

            // Target failures arrive as BuildException and are handled in update.
            int res = runAntTarget("update.telnebex-server.jar");
            if (res == -1) {
                logger.debug(getMessage());
                return -1;
            }
            logger.debug("changes will be applied on server startup");
            return 1;
        }
    }

    private static void reboot() throws Exception {
        logger.debug("Rebooting Server");

        // In-server builds reboot through TelnebexAdmin. Standalone runs use TelnebexUtils.
        if (SecurityAndExtensionBeanBuilder.isBeanBuilderInside()) {
            logger.debug("inside");
            TelnebexAdmin.reboot();
        } else {
            logger.debug("outside");
            TelnebexUtils.reboot("");
        }
    }

    /**
     * Can throw SSLHandshakeException, which restoreDefaultSettings and update report as message
     * and error text.
     */
    private static boolean isServerUp() throws SSLHandshakeException, Exception {
        return TelnebexAdmin.serverIsUp();
    }

    /**
     * A fresh Ant Project parses acu.xml from the config folder on each call. A null target
     * becomes the empty string. The result is 0 on success, and a failing target throws
     * BuildException before fireBuildFinished is reached.
     */
    private static int runAntTarget(String target) throws BuildException {

        if (target == null)
            target = "";

        File buildFile = new File(TelnebexConfig.getConfigDir(), "acu.xml");

        logger.debug("Running Ant target " + target + " in " + buildFile.getPath());

        Project p = new Project();
        p.fireBuildStarted();
        p.setUserProperty("ant.file", buildFile.getAbsolutePath());
        p.init();

        ProjectHelper helper = ProjectHelper.getProjectHelper();
        p.addReference("ant.projectHelper", helper);
        helper.parse(p, buildFile);
        p.executeTarget(target);
        p.fireBuildFinished(null);

        return 0;
    }

    /**
     * Expects each .class next to its .java: a/B.java is checked against a/B.class in the same
     * folder. A missing or older class returns true at the first such file, and a folder without
     * .java files returns false.
     */
    private static boolean need2Compile(File dir) throws Exception {

        Vector<File> files = getFiles(dir);

        logger.debug(">found " + files.size() + " files in " + dir);
        if (files.size() == 0)
            return false;

        for (int j = 0; j < files.size(); j++) {
            File javafile = files.elementAt(j);
            String javaname = javafile.toString();
            // getFiles yields only names ending in .java, so the last dot in the path is the
            // extension's.
            String classname = javaname.substring(0, javaname.lastIndexOf(".")) + ".class";
            File cls = new File(classname);

            if (!cls.exists() || (cls.lastModified() < javafile.lastModified())) {
                logger.debug("class " + cls.getName() + " " + (cls.exists() ? "exists and is less recent than java file [" + new Date(cls.lastModified()) + " " + new Date(javafile.lastModified()) + "]" : " does not exist"));
                return true;
            }
        }

        return false;
    }

    /**
     * Walks the tree recursively. Directories pass the filter only so they can be descended into.
     * A missing or unreadable dir makes listFiles return null, which gives an empty vector.
     */
    private static Vector<File> getFiles(File dir) {

        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                File file = new File(dir, name);
                return name.endsWith(".java") || file.isDirectory();
            }
        });

        Vector<File> vector = new Vector<>();
        if (files == null || files.length == 0)
            return vector;

        for (File file : files) {
            if (file.isDirectory()) {
                vector.addAll(getFiles(file));
            } else {
                vector.addElement(file);
            }
        }

        return vector;
    }

    /**
     * True when no .java file exists anywhere below dir, even if other files are present.
     */
    private static boolean isEmpty(File dir) {
        return getFiles(dir).isEmpty();
    }

     private static boolean earIsChanged() {
        // File.lastModified is 0 for a missing file, so a missing deployed ear counts as changed
        // whenever the ext/deploy ear exists.
        boolean change = jboss_earFile.lastModified() < default_earFile.lastModified();

        Date d1 = new Date(jboss_earFile.lastModified());
        Date d2 = new Date(default_earFile.lastModified());

        logger.debug("ear file changed: " + change + " [loaded ear: " + d1 + " - new ear: " + d2 + "]");
        return change;
    }

    /**
     * Messages and errors of the build are kept in a single shared instance,
     * so that getMessage() returns what an earlier step has set.
     */
    private static void setMessage(String msg) {
        getInstance().setMsg(msg);
    }

    private static String getMessage() {
        return getInstance().getMsg();
    }

    /**
     * Last status text, read back through getMessage when a step fails.
     */
    String msg = "";

    private void setMsg(String message) {
        this.msg = message;
    }

    private String getMsg() {
        return msg;
    }

    private static void setError(String msg) {
        getInstance().setErr(msg);
    }

    public static String getError() {
        return getInstance().getErr();
    }

    /**
     * Last error text, returned by getError to callers such as main.
     */
    String error = "";

    private void setErr(String message) {
        this.error = message;
    }

    private String getErr() {
        return error;
    }

    private static boolean isBeanBuilderInside() {
        return getInstance().isInside();
    }

    private boolean isInside() {
        return isInside;
    }
}
