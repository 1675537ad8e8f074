/*
 * Zips a folder holding a file and a subfolder, unzips it into a fresh folder and compares both
 * files' text. This shows that paths below the root survive the round trip. Asking for an entry
 * the archive lacks gives null.
 */
package telnebex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void zipsAFolderAndReadsItBack() throws Exception {
    File src = tmp.newFolder("src");
    // The sub folder makes the archive carry a nested path, sub/b.txt, besides the top-level
    // a.txt.
    new File(src, "sub").mkdirs();
    Files.write(new File(src, "a.txt").toPath(), "alpha".getBytes("UTF-8"));
    Files.write(new File(src, "sub/b.txt").toPath(), "beta".getBytes("UTF-8"));
    File zip = new File(tmp.getRoot(), "out.zip");

    ZipUtil.zipDir(src, zip);
    File dest = tmp.newFolder("dest");
    // dest is a new empty folder, so only files from the archive can be found in it.
    ZipUtil.unzip(zip, dest);

    assertEquals("alpha", new String(Files.readAllBytes(new File(dest, "a.txt").toPath()), "UTF-8"));
    assertEquals("beta", new String(Files.readAllBytes(new File(dest, "sub/b.txt").toPath()), "UTF-8"));
    assertNull(ZipUtil.getFile(zip, "missing.txt", tmp.getRoot()));
  }
}
