/*
 * Reads every .java file under src/main/java as text, finds each translate call with a literal
 * argument, and looks the argument up in the bundle that the call's class prefix selects. Misses
 * are gathered in one list, so a single failure names them all.
 */
package telnebex.server.translation;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Every message number and string key that the source passes to translate(...) has an entry in the
 * bundle it is read from: common/messages for telnebex.util.translation.Translation, server/messages
 * for ServerTranslation.
 */
public class MessageBundlesTest {

    /**
     * Group 1 is the word before Translation, so ServerTranslation gives Server and a bare
     * Translation gives an empty string; group 2 is a digit run or a double-quoted literal. Calls
     * with a computed argument do not match and go unchecked.
     */
    private static final Pattern CALL =
            Pattern.compile("(\\w*)Translation\\s*\\.\\s*translate\\s*\\(\\s*(\\d+|\"[^\"]*\")");

    @Test
    public void everyTranslatedNumberAndKeyHasAnEntry() throws Exception {
        ResourceBundle server = ResourceBundle.getBundle("server/messages");
        ResourceBundle common = ResourceBundle.getBundle("common/messages");
        List<String> missing = new ArrayList<String>();
        List<File> files = new ArrayList<File>();
        // The path is relative, so the test must run from the project root.
        collect(new File("src/main/java"), files);
        for (File f : files) {
            // ISO-8859-1 maps every byte to a character, so no source file fails to decode
            // whatever its real encoding.
            String src = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
            Matcher m = CALL.matcher(src);
            while (m.find()) {
                String arg = m.group(2);
                // A number n is looked up as message_n, so 43 gives message_43; a quoted key has
                // its two quotes stripped.
                String key = arg.startsWith("\"") ? arg.substring(1, arg.length() - 1) : "message_" + arg;
                // Any prefix other than Server, including none, is checked against the common
                // bundle.
                ResourceBundle bundle = m.group(1).equals("Server") ? server : common;
                if (!bundle.containsKey(key))
                    missing.add(f.getName() + ": " + key);
            }
        }
        assertTrue("no entry for " + missing, missing.isEmpty());
    }

    private static void collect(File dir, List<File> files) {
        // Walks every subdirectory depth first, keeping only files ending in .java.
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) collect(f, files);
            else if (f.getName().endsWith(".java")) files.add(f);
        }
    }
}
