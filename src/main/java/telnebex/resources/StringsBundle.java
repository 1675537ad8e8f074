/*
 * Loads this bundle's entries from a properties file found next to the runtime class on its class
 * loader, then copies every key and value into the two-column table that ListResourceBundle
 * expects. Any load failure is logged and the bundle ends up with no entries.
 */
package telnebex.resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.ListResourceBundle;
import java.util.PropertyResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Resource bundle whose entries are loaded from the class's "_en.properties" file.
 */
public class StringsBundle extends ListResourceBundle {

    private static Log logger = LogFactory.getLog(StringsBundle.class);
    /** {@inheritDoc} */
    public Object[][] getContents() {
        // getClass() is used rather than StringsBundle.class, so a subclass a.b.C reads
        // "a/b/C_en.properties" from its own class loader.
        final Class c = this.getClass();
        String path = c.getName();
        path = path.replace('.', '/');
        path = path.concat("_en.properties");

        final ClassLoader loader = c.getClassLoader();
        final InputStream is = loader.getResourceAsStream(path);

        final PropertyResourceBundle prb;
        try {
            prb = new PropertyResourceBundle(is);
        } catch (Exception e) {
            // Any failure to read the resource, including a missing file, is logged, and an empty
            // table is returned instead of an exception.
            logger.error(e,e);
            return new Object[0][2];
        } finally {
            // The stream is closed whether or not parsing succeeded, and a close error is only
            // logged.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    logger.warn(e, e);
                }
            }
        }

        final ArrayList<String[]> contentList = new ArrayList<String[]>();

        Enumeration<String> enume = prb.getKeys();

        while (enume.hasMoreElements()) {

            final String key = enume.nextElement().toString();

            final String value = prb.getString(key);

            final String[] entry = {key, value};
            contentList.add(entry);
        }

        // Each row is a {key, value} pair, which ListResourceBundle then indexes by key.
        return contentList.toArray(new Object[0][2]);
    }

}// End of class StringsBundle
