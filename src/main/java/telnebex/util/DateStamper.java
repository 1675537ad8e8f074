/*
 * Command-line tool that rewrites a properties file in place. It loads the file named by the first
 * argument and refuses any file without a server.revision key. It then sets server.revision to the
 * current date text, server.revisionasint to a digits-only timestamp, and
 * server.versionstringforservice to server.version with dots turned into hyphens, and writes the
 * file back. fatal prints to standard error and exits with status 1.
 */
package telnebex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

/**
 * Stamps a Telnebex version property file with the current date as revision.
 */
public class DateStamper {
    

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || !(new File(args[0]).exists())) {
            fatal("Usage: java DateStamper propertyfile");
        }
        InputStream f = new FileInputStream(args[0]);
        Properties version = new Properties();
        version.load(f);
        f.close();
        if (!version.containsKey("server.revision")) {
            fatal(args[0] + " does not look like a Telnebex version properties file.");
        }
        
        Calendar today = Calendar.getInstance();
        // If server.version is missing, getProperty returns null and this line throws
        // NullPointerException.
        String versionSansPeriods = version.getProperty("server.version").replace(".","-");
        String revision = new Date().toString();
        // Calendar months are zero-based, hence the +1, and pad keeps each later field at two
        // digits. So the fifth day of the third month at 9:07 gives the year followed by 03050907.
        String revisionAsInt = today.get(Calendar.YEAR) + pad(today.get(Calendar.MONTH) + 1) + pad(today.get(Calendar.DAY_OF_MONTH)) + pad(today.get(Calendar.HOUR_OF_DAY)) + pad(today.get(Calendar.MINUTE));
        version.put("server.revision", revision);
        version.put("server.revisionasint", revisionAsInt);
        version.put("server.versionstringforservice", versionSansPeriods);
       
        FileOutputStream outStream = new FileOutputStream(args[0]);
        // Writes an empty comment line and a timestamp comment; the original file's comments and
        // key order are not kept.
        version.store(outStream, "");
        outStream.close();
    }

    static String pad(int v) {
        if (v < 10) {
            return "0" + v;
        }
        return "" + v;
    }

    static void fatal(String msg) {
        System.err.println("DateStamper: " + msg);
        System.exit(1);
    }
}
