package telnebex.api;

import java.io.InputStream;
import java.util.Properties;

/**
 * The program's version and revision, read from the bundled resource telnebex/api/version.properties.
 */
public class Version {

    static final String RESOURCE = "/telnebex/api/version.properties";

    private static Properties __props;

    public static synchronized void loadProperties() {
        Properties p = new Properties();
        try {
            InputStream in = Version.class.getResourceAsStream(RESOURCE);
            if (in != null) {
                p.load(in);
                in.close();
            }
        } catch (java.io.IOException e) {
            // no version known
        }
        __props = p;
    }

    static synchronized String get(String key) {
        if (__props == null)
            loadProperties();
        return __props.getProperty(key, "");
    }

    public static String getVersion() {
        return get("server.version");
    }

    public static String getRevision() {
        return get("server.revision");
    }

    /** The revision as yyyyMMddHHmm (telnebex.util.DateStamper writes the keys at build time). */
    public static String getRevisionAsInt() {
        return get("server.revisionasint");
    }
}
