/*
 * Each test builds its own objects, and any files go into the TemporaryFolder rule's directory,
 * which is fresh for each test. The listener test uses this test object itself: its public clicked
 * method and field receive the forwarded event.
 */
package telnebex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipFile;

import javax.swing.JButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import telnebex.api.utils.FileUtils;
import telnebex.util.translation.Translation;

/** The non-Swing jobs of telnebex.util, one test each. */
public class UtilJobsTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void cacheKeepsZippedString() throws Exception {
        // get returns the stored string gzip-compressed, so it is read back through
        // GZIPInputStream.
        Cache cache = new Cache();
        cache.put("s1", "health and work");
        assertEquals("health and work", FileUtils.readAll(new GZIPInputStream(new ByteArrayInputStream(cache.get("s1")))));
    }

    @Test
    public void indexListOfDdiSection() throws Exception {
        // DDITable supplies display names, so the dataDscr root shows as Variable description,
        // while the var node below keeps its ID attribute.
        XmlNode root = new IndexList("<dataDscr><var ID=\"V1\"><labl>Age</labl></var></dataDscr>", new DDITable()).getRoot();
        XmlNode var = (XmlNode) root.getChildAt(0);
        assertEquals("Variable description", root.toString());
        assertEquals("V1", var.getValueOfAttributeTagged("ID"));
    }

    @Test
    public void encodingFromXmlDeclaration() {
        // The encoding is read from the XML declaration at the start of the stream.
        assertEquals("ISO-8859-1", XmlTree.getEncoding(new ByteArrayInputStream("<?xml version='1.0' encoding='ISO-8859-1'?><a/>".getBytes())));
    }

    @Test
    public void zipAddsFiles() throws Exception {
        File f = dir.newFile("a.txt");
        FileUtils.writeAll(f, "abc");
        File z = new File(dir.getRoot(), "a.zip");
        Zip zip = new Zip(z, false);
        zip.add(f);
        // The entry is checked only after close; a.txt holds the three bytes abc.
        zip.close();
        assertEquals(3, new ZipFile(z).getEntry("a.txt").getSize());
    }

    @Test
    public void propertiesFileWrittenAndRead() throws Exception {
        File f = dir.newFile("ACU.properties");
        PropertiesReader p = new PropertiesReader(f);
        p.setProperty("database.jdbcuser", "acu");
        p.store();
        assertEquals("acu", new PropertiesReader(f).getProperty("database.jdbcuser"));
        // A key that was never set reads back as an empty string.
        assertEquals("", new PropertiesReader(f).getProperty("database.jdbcpassword"));
    }

    public String clicked;

    /**
     * Records the action command of the event GenericListener forwards; doClick on a button
     * labelled OK gives the command OK.
     */
    public void clicked(java.awt.event.ActionEvent e) {
        clicked = e.getActionCommand();
    }

    @Test
    public void listenerConnectsSourceToMethod() {
        JButton b = new JButton("OK");
        // Routes the button's actionPerformed calls to this object's clicked method, found by
        // name.
        GenericListener.connect(b, this, java.awt.event.ActionListener.class, "actionPerformed", "clicked");
        b.doClick();
        assertEquals("OK", clicked);
    }

    @Test
    public void poolRunsJobs() throws Exception {
        final CountDownLatch done = new CountDownLatch(2);
        // One worker runs the two jobs in turn; the latch reaches zero only after both have run,
        // and await gives up after five seconds.
        ThreadPool pool = new ThreadPool(1);
        pool.addJob(done::countDown);
        pool.addJob(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void numberedMessageTranslated() {
        // The argument array fills the placeholder in message 43.
        assertEquals("Cannot read the form execute.html", Translation.translate(43, new Object[] {"execute.html"}));
    }

    @Test
    public void clientStringsForAcceptLanguage() {
        new i18n(Locale.ENGLISH);
        // Under Accept-Language rules en carries the default weight of 1 and de only 0.5, and the
        // English bundle is the one returned.
        assertEquals("en", i18n.getStringResources("de;q=0.5,en", "telnebex.resources.StringsBundle").getLocale().getLanguage());
        // The tag nb-NO resolves to the locale no_NO.
        assertEquals(new Locale("no", "NO"), i18n.getLocaleFromRFC("nb-NO"));
    }
}
