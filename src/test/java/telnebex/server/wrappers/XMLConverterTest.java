/*
 * Fills a small template from a two-variable codebook and compares the whole output. This shows
 * how nested section elements walk down the XML and how a section whose condition fails is left
 * out.
 */
package telnebex.server.wrappers;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** An HTML template filled from an XML file: one repeat per element, @var@ from the element and its ancestors. */
public class XMLConverterTest {

    @Test
    public void templateFilledFromXml() throws Exception {
        String xml = "<codeBook ID=\"S1\"><dataDscr><var name=\"age\"><labl>Age</labl></var>"
                + "<var name=\"sex\"><labl>Sex</labl></var></dataDscr></codeBook>";
        // @ID@ comes from the codeBook ancestor, @name@ from the var itself and @rn@ counts the
        // repeats, 1 then 2; the section with condition ID=S2 gives nothing because the codebook's
        // ID is S1.
        String tpl = "<ul>\n<section name=\"codeBook\">\n<section name=\"dataDscr\">\n<section name=\"var\">\n"
                + "<li>@ID@ @rn@ @name@\n<section name=\"labl\">\n@labl@</li>\n</section>\n</section>\n"
                + "<section condition=\"ID=S2\">\nnot S2\n</section>\n</section>\n</section>\n</ul>\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new XMLConverter(new ByteArrayInputStream(xml.getBytes("UTF-8")), new ByteArrayInputStream(tpl.getBytes("UTF-8"))).fill(out);
        // The section lines vanish from the output, which starts with a newline and has no
        // trailing one.
        assertEquals("\n<ul>\n<li>S1 1 age\nAge</li>\n<li>S1 2 sex\nSex</li>\n</ul>", out.toString("UTF-8"));
    }
}
