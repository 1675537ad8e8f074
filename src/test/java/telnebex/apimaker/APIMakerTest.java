/*
 * Runs the API generator's command-line entry point on the Catalog class of the schema, writing
 * into a JUnit temporary folder, and inspects the generated Java source as plain text. One run
 * produces a client class with typed getters and method wrappers. The other run uses the server
 * and ops-only options and produces one abstract class per operation, with an option that swaps
 * the superclass of one named operation.
 */
package telnebex.apimaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The API generator on classes of the shipped schema. */
public class APIMakerTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Reads a generated file from the temporary folder as UTF-8 text. The rule gives each test
     * method a fresh folder, so files written by one test are never seen by the other.
     */
    String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir.getRoot(), name).toPath()), "UTF-8");
    }

    @Test
    public void clientClass() throws Exception {
        APIMaker.main(new String[] {"-package", "x.y", "-rdfClass", "http://www.telnebex.org/rdf/faster/Catalog",
                "-outputDir", dir.getRoot().getPath()});
        String src = read("Catalog.java");
        assertTrue(src.startsWith("package x.y;"));
        assertTrue(src.contains("public class Catalog extends RDFObject {"));
        // a bag is held as a reference
        assertTrue(src.contains("public RDFRef get_children() {return _children;}"));
        assertTrue(src.contains("public Bookmark AddChild(String child) throws Exception {\n  Parameters pars = new Parameters();\n"
                + "  pars.put(\"http://www.telnebex.org/rdf/faster/Catalog/AddChild#child\",child);"));
    }

    @Test
    public void serverOpClasses() throws Exception {
        // -extendMethod takes two values, a superclass and an operation name, so only RemoveChild
        // is expected to extend my.Base while AddChild keeps CatalogOp.
        APIMaker.main(new String[] {"-server", "-opsOnly", "-package", "x.y", "-rdfClass", "http://www.telnebex.org/rdf/faster/Catalog",
                "-extendMethod", "my.Base", "RemoveChild", "-outputDir", dir.getRoot().getPath()});
        String[] files = dir.getRoot().list();
        Arrays.sort(files);
        // File.list gives no fixed order, so the names are sorted before comparing, and the exact
        // list also shows that no class other than the two operations was written.
        assertEquals(Arrays.asList("AddChild.java", "RemoveChild.java"), Arrays.asList(files));
        assertTrue(read("AddChild.java").contains("abstract public class AddChild extends CatalogOp {"));
        assertTrue(read("AddChild.java").contains("public URL getChild() {\n  try {return new URL(_child);}"));
        assertTrue(read("RemoveChild.java").contains("abstract public class RemoveChild extends my.Base {"));
    }
}
