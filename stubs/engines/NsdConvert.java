package engines;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for nsdConvert, the native converter of .NSDstat data files that can't be had
 * (bin/linux/nsdConvert runs this class). "queryFormat" lists the formats as
 * label;comment;extension;format lines. A conversion (SOURCE=.. DEST=.. FORMAT=.. [NAMEIN1STREC]
 * [CASE=..] [VAR=..] ZIP=..) exits with 34 when the source can't be read, and else writes DEST
 * (its first line names the format and the variables; no data is converted) and adds it to the
 * ZIP file.
 */
public class NsdConvert {

    public static void main(String[] args) throws Exception {
        if (args.length == 1 && args[0].equals("queryFormat")) {
            System.out.println("SPSS;SPSS portable file;.por;SPSS");
            System.out.println("Stata;Stata data file;.dta;STATA");
            System.out.println("SAS;SAS transport file;.xpt;SAS");
            System.out.println("Text;Fixed-format text;.txt;FREET");
            System.out.println("DIF;Data interchange format;.dif;DIF");
            return;
        }
        Map options = new HashMap();
        for (int i = 0; i < args.length; i++) {
            int pos = args[i].indexOf('=');
            options.put(pos < 0 ? args[i] : args[i].substring(0, pos), pos < 0 ? "" : args[i].substring(pos + 1));
        }
        if (!new File((String) options.get("SOURCE")).canRead()) {
            System.err.println("Cannot read " + options.get("SOURCE"));
            System.exit(34);
        }
        File dest = new File((String) options.get("DEST"));
        FileWriter out = new FileWriter(dest);
        out.write(options.get("FORMAT") + " " + (options.containsKey("VAR") ? options.get("VAR") : "") + "\n");
        out.close();

        // the ZIP file with the entries it has and the new one
        File zip = new File((String) options.get("ZIP"));
        File tmp = new File(zip.getPath() + ".tmp");
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(tmp));
        if (zip.exists()) {
            ZipInputStream old = new ZipInputStream(new FileInputStream(zip));
            for (ZipEntry e; (e = old.getNextEntry()) != null;) {
                z.putNextEntry(new ZipEntry(e.getName()));
                copy(old, z);
            }
            old.close();
        }
        z.putNextEntry(new ZipEntry(dest.getName()));
        InputStream in = new FileInputStream(dest);
        copy(in, z);
        in.close();
        z.close();
        zip.delete();
        tmp.renameTo(zip);
    }

    static void copy(InputStream in, java.io.OutputStream out) throws Exception {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;)
            out.write(buf, 0, n);
    }
}
