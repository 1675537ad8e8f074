package telnebex.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ZipUtil is a utility class to create/extract zip/jar files
 */

public class ZipUtil {

  private static Log logger = LogFactory.getLog(ZipUtil.class);

  /**
   *  <p>
   *  Entries are stored with their paths relative to the source.
   *  </p>
   *@param  src
   *@param  zipDest
   *@exception  Exception
   */
  public static void zipDir(String src, String zipDest) throws Exception {
    File source = new File(src);
    File zip = new File(zipDest);
    zipDir(source, zip);
  }

  /**
   * Method to recursively create an archive from a directory.
   * <p>
   * Entries are stored with their paths relative to the source.
   * </p>
   * @param source
   * @param zip - the archive to write
   * @Exception Exception
   */
  public static void zipDir(File source, File zip) throws Exception {
    File[] files;

    if (source.isDirectory()) {
      files = getFiles(source);
    } else {
      files = new File[]{source};
    }

    if (files.length == 0) {
      return;
    }

    // Create the ZIP file
    try (FileOutputStream fos = new FileOutputStream(zip);
         ZipOutputStream zos = new ZipOutputStream(fos)) {

      for (File file : files) {
        String zipname = getRelativePath(source, file);
        if (File.separatorChar != '/') {
			  zipname = zipname.replace(File.separatorChar, '/');
		}
        // Open the input file
        try (FileInputStream fis = new FileInputStream(file);
             BufferedInputStream bis = new BufferedInputStream(fis)) {

        // Create the ZIP file entry
        ZipEntry fileEntry = new ZipEntry(zipname);
        zos.putNextEntry(fileEntry);

        // Copy data into the zip file
        byte[] data = new byte[1024];
        int byteCount;
        while ((byteCount = bis.read(data, 0, 1024)) > -1) {
          zos.write(data, 0, byteCount);
        }

        // Finish the file
        fis.close();
        bis.close();
        }
      }
      zos.flush();
      zos.close();
      fos.close();
    } catch (IOException e) {
      throw e;
    }
  }

  public static void jarDir(String src, String zipDest) throws Exception {
    File source = new File(src);
    File zip = new File(zipDest);
    jarDir(source, zip);
  }


  public static void jarDir(File source, File zip) throws Exception {
    File[] files;

    if (source.isDirectory()) {
      files = getFiles(source);
    } else {
      files = new File[]{source};
    }

    if (files.length == 0) {
      return;
    }

    // Create the ZIP file
    try (FileOutputStream fos = new FileOutputStream(zip);
         JarOutputStream jos = new JarOutputStream(fos)) {

      for (File file : files) {
        String zipname = getRelativePath(source, file);
        if (File.separatorChar != '/') {
          zipname = zipname.replace(File.separatorChar, '/');
        }
        // Open the input file
        try (FileInputStream fis = new FileInputStream(file);
             BufferedInputStream bis = new BufferedInputStream(fis)) {

        // Create the ZIP file entry
        JarEntry fileEntry = new JarEntry(zipname);
        jos.putNextEntry(fileEntry);

        // Copy data into the zip file
        byte[] data = new byte[1024];
        int byteCount;
        while ((byteCount = bis.read(data, 0, 1024)) > -1) {
          jos.write(data, 0, byteCount);
        }

        // Finish the file
        fis.close();
        bis.close();
        }
      }
      jos.flush();
      jos.close();
      fos.close();
    } catch (IOException e) {
      throw e;
    }
  }

  public static void unzip(String zipName, String dir)
    throws Exception {
    File dest = new File(dir);
    File zip = new File(zipName);
    unzip(zip, dest);
  }

  /**
   * extract a single item from the archive
   * @param zip
   * @param name - name of the entry to extract
   * @param dest
   * @return the extracted file, or null if not found or on error
   * @throws Exception
   */
  public static File getFile(File zip, String name, File dest) throws Exception {
    try {
      if (!zip.exists()) {
        return null;
      }
      try (ZipFile zipFile = new ZipFile(zip)) {
      ZipEntry entry = zipFile.getEntry(name);
      if (entry == null) {
		return null;
	}
      File destination = new File(dest, name);
      FileOutputStream fos = new FileOutputStream(destination);
      copyInputStream(zipFile.getInputStream(entry), new BufferedOutputStream(fos));

      zipFile.close();
      return destination;
      }
    } catch (Exception ex) {
      logger.error(ex, ex);
    }
    return null;
  }

  public static void unzip(File zip, File dest)
    throws Exception {
    if (!dest.exists()) {
      dest.mkdirs();
    }
    if (!dest.isDirectory()) {
      return;
    }
    Vector files = new Vector();
    try {
      try (ZipFile zipFile = new ZipFile(zip)) {
      Enumeration entries = zipFile.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = (ZipEntry) entries.nextElement();
        if (entry.isDirectory()) {
          continue;
        }
        File now = new File(dest, entry.getName());
        // skip entries that would be written outside the destination directory
        if (!now.getCanonicalPath().startsWith(dest.getCanonicalPath() + File.separator)) {
          continue;
        }
        File dir = now.getParentFile();
        if (!dir.exists()) {
			dir.mkdirs();
		}
        try (FileOutputStream fos = new FileOutputStream(now)) {
        ZipUtil.copyInputStream(zipFile.getInputStream(entry), new BufferedOutputStream(fos));
        }

        files.addElement(now);
      }

      zipFile.close();
      }
    } catch (IOException ioe) {
      throw ioe;
    }
    return;
  }

  public static void unzipJar(String zipName, String dir)
    throws Exception {
    File dest = new File(dir);
    File zip = new File(zipName);
    unzipJar(zip, dest);
  }

  public static void unzipJar(File zip, File dest)
    throws Exception {
    if (!dest.exists()) {
      dest.mkdirs();
    }
    if (!dest.isDirectory()) {
      return;
    }
    Vector files = new Vector();
    try {
      try (JarFile jarFile = new JarFile(zip)) {
      Enumeration entries = jarFile.entries();
      while (entries.hasMoreElements()) {
        JarEntry entry = (JarEntry) entries.nextElement();
        if (entry.isDirectory()) {
          continue;
        }
        File now = new File(dest, entry.getName());
        // skip entries that would be written outside the destination directory
        if (!now.getCanonicalPath().startsWith(dest.getCanonicalPath() + File.separator)) {
          continue;
        }
        File dir = now.getParentFile();
        if (!dir.exists()) {
			dir.mkdirs();
		}
        FileOutputStream fos = new FileOutputStream(now);
        ZipUtil.copyInputStream(jarFile.getInputStream(entry), new BufferedOutputStream(fos));

        files.addElement(now);
      }

      jarFile.close();
      }
    } catch (IOException ioe) {
      throw ioe;
    }
    return;
  }

  public static File[] getFiles(File source) throws Exception {
    try {
      Vector files = getFilesAsVector(source);
      if (files.isEmpty()) {
        return new File[0];
      } else {
        File[] fs = new File[files.size()];
        for (int i = 0; i < files.size(); i++) {
          fs[i] = (File) files.elementAt(i);
        }
        return fs;
      }
    } catch (Exception e) {
      throw e;
    }
  }

  public static Vector getFilesAsVector(File source) throws Exception {
    Vector files = new Vector();
    if (!source.exists()) {
      return files;
    }
    if (source.isDirectory()) {
      File[] list = source.listFiles();
      for (File element : list) {
        if (element.isDirectory()) {
          files.addAll(getFilesAsVector(element));
        } else {
          files.addElement(element);
        }
      }
    } else {
      files.addElement(source);
    }
    return files;
  }

  public final static void copyInputStream(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[1024];
    int len;
    while ((len = in.read(buffer)) >= 0) {
      out.write(buffer, 0, len);
    }
    in.close();
    out.close();
  }

  /**
   *  return relative path
   *@param  from
   *@param  file
   *@return
   */
  public static String getRelativePath(File from, File file) {
    String toDrop = (from).getAbsolutePath();
    String path = file.getAbsolutePath();
    if (path.equals(toDrop)) {
      return file.getName();
    }
    int pp = path.indexOf(toDrop);
    if (pp >= 0) {
      path = path.substring(pp + toDrop.length() + 1);
    }
    return path;
  }

  /**
   * loads a zip entry using inputstream as as array of bytes.
   * @param in - input stream of the zip entry
   * @param size - size of array of byte to read
   * @return a byte array of the given size holding the contents read from
   * the inputstream; bytes not read stay zero.
   * @throws java.io.IOException
   */
  public static byte[] loadZipEntry(InputStream in, int size) throws IOException {
    int index = 0;
    byte[] b = new byte[size];
    int count;
    while ((count = in.read(b, index, size)) > 0) {
      size -= count;
      index += count;
    }
    return b;
  }
}
