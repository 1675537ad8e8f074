/*
 * Writes a one-line script containing @IP@, runs SetServerIP.main with the file and the pattern,
 * and expects the pattern replaced by InetConfig's largest-scope address with the rest of the line
 * unchanged.
 */
package telnebex.server.configuration;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The address of this host written into a file in place of a pattern. */
public class SetServerIPTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void patternReplacedByAddress() throws Exception {
        File f = dir.newFile("run.bat");
        Files.write(f.toPath(), "set HOST=@IP@:8380\n".getBytes("UTF-8"));
        SetServerIP.main(new String[] {f.getPath(), "@IP@"});
        assertEquals("set HOST=" + InetConfig.getIPWithLargestScopeAsString() + ":8380\n",
                new String(Files.readAllBytes(f.toPath()), "UTF-8"));
    }
}
