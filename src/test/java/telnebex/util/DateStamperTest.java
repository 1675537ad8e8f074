/*
 * Copies the version.properties resource from the classpath into a temporary folder and runs
 * DateStamper's main on the copy's path. It then reads the copy back as Properties.
 */
package telnebex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The shipped version file stamped with the build date. */
public class DateStamperTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void stampsTheShippedVersionFile() throws Exception {
        File f = new File(dir.getRoot(), "version.properties");
        InputStream in = DateStamper.class.getResourceAsStream("/telnebex/api/version.properties");
        Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        DateStamper.main(new String[] {f.getPath()});
        Properties p = new Properties();
        p.load(new FileInputStream(f));
        // revisionasint must be twelve digits beginning with 20.
        assertTrue(p.getProperty("server.revisionasint").matches("20\\d{10}"));
        // Keys that are not stamped keep their shipped values.
        assertEquals("4-0", p.getProperty("server.versionstringforservice"));
    }
}
