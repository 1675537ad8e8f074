package telnebex.server.admin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import telnebex.api.I18n;
import telnebex.api.ThreadLocalLanguageSetting;
import telnebex.api.ThreadLocalLanguageSettingStorage;
import telnebex.api.utils.FileUtils;
import telnebex.api.utils.StringUtils;
import telnebex.api.utils.SystemProperties;
import telnebex.api.utils.Timer;
import telnebex.api.utils.XMLUtils;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.translation.ServerTranslation;
import telnebex.util.XmlNode;
import telnebex.util.XmlTree;

import org.apache.log4j.Logger;

/**
 * This class contains various methods for <br>operating on abstract files
 */

public class FileOp extends TelnebexConfig {

	private static Logger logger = Logger.getLogger(FileOp.class);

	// Public members

	public String xmlDecl = "";
	public boolean validation = false;

	// Static members

	static public int width = 1024;
	static public int height = 768;

	/**
	 * The chunk size for copyStream. It is shared and can be changed by all callers.
	 */
	static public int bufferSize = 1024;

	/**
	 * isDerived compares file ids exactly against this value.
	 */
	static public String _fderivedID = "F0";
	static public String _fileNameID = "F1";

	static public String _CODEBOOK = "codeBook";
	static public String _STDYDSCR = "stdyDscr";
	static public String _IDNO = "IDNo";

	static public String _COMMENT = "Created:";

	// Other constants

	static public String _XMLDECL = "?xml";
	static public String _SYSTEM = "SYSTEM";
	static public String _FILEURI = "file:///";
	static public String _VERSION = "version=\"1.0\"";

	static public String _CDATA = "[CDATA[";
	static public String _RRDF = "<r:RDF";
	static public final String ENCODING = "encoding";

	/**
	 * PARA opens and CURR closes the language tag of an encoded multilingual literal. CURR also
	 * splits the segments of convertVariables input.
	 */
	static public final String PARA = "\u00b6";
	static public final String CURR = "¤";

	static public String[] _equalities = { "=", "<", ">", ">=", "<=", "<>" };

	static public String[] _separators = { ",", "-", "(", ")" };

	/**
	 * Appended before "\n" wherever lines are built, giving "\r\n" on Windows and "\n" elsewhere.
	 */
	public static final String cr = SystemProperties.isWindowsPlatform() ? "\r" : "";

	//
	// File operations
	//

	/**
	 * This method inserts a DOCTYPE node in the DDI file and performs non-shema validation based on the DTD.
	 * 
	 * @param file
	 *            xml file
	 * @return vector containing a file that the insertion has not altered.
	 */
	public static Vector<Object> insertDTD(File file) throws Exception {
		return insertDTD(file, true, null);
	}

	/**
	 * This method inserts a DOCTYPE node in the DDI file and performs non-shema validation based on the DTD.
	 * 
	 * @param file
	 *            xml file
	 * @param language
	 *            the Language string (could be null) which is added as a suffix to the IDNo or ID attribute.
	 * @return vector containing a file that the insertion has not altered.
	 */
	public static Vector<Object> insertDTD(File file, String language) throws Exception {
		return insertDTD(file, true, language);
	}

	/**
	 * Same as insertDTD(file) but with a flag on whether study id is mandatory or not.
	 */
	public static Vector<Object> insertDTD(File file, boolean requiresId) throws Exception {
		return insertDTD(file, requiresId, null);
	}

	/**
	 * This method inserts a DOCTYPE node in the DDI file and performs non-shema validation based on the DTD.
	 * 
	 * @param file
	 *            xml file
	 * @param requiresId
	 *            flag that indicates if the file contain study ID
	 * @param language
	 *            the Language string (could be null) which is added as a suffix to the IDNo or ID attribute.
	 * @return vector containing a file that the insertion has not altered.
	 */
	public static Vector<Object> insertDTD(File file, boolean requiresId, String language) throws Exception {

		// Returns {id, file}. The file is the original unless a DOCTYPE was written to a copy with
		// "~" appended.
		String newddi;
		boolean insertDoctype = false;
		File newfile = file;
		// With a language, the id read here already carries the language suffix.
		String ddi = xmlFileToString(file, language);
		String id = getID(ddi);
		// An empty id either fails or, for a collection-level codebook, returns the file unchanged
		// with id "".
		if (id.equals("")) {
			if (requiresId) {
				Object[] params = { file };
				throw new Exception(ServerTranslation.translate(61, params));
			} else { // it is a codebook, i.e a collection-level description
				Vector<Object> study = new Vector<Object>(2);
				study.add(""); // this is ID
				study.add(newfile);
				return study;
			}
		}
		// plugin DTD
		int pos = ddi.indexOf("<" + XmlTree._DOCTYPE);
		String version;
		if (pos < 0) {
			version = getCodeBookVersion(ddi);
			insertDoctype = true;
		} else {
			// The span runs up to the next '<' after the DOCTYPE's '>', so the line break after it
			// goes too. A null version means TelnebexConfig does not recognize the DOCTYPE, and it
			// is kept.
			int end = ddi.indexOf("<", ddi.indexOf(">", pos) + 1);
			String doctype = ddi.substring(pos, end);
			version = TelnebexConfig.getDTDVersion(doctype);
			if (version != null) {
				ddi = new StringBuffer(ddi).delete(pos, end).toString();
				insertDoctype = true;
			}
		}
		// An empty version (no version attribute on codeBook) leaves the file as it is.
		if (insertDoctype && !version.equals("")) {
			File dtd = TelnebexConfig.getDTDFile(version);
			// With no DTD file for the version, the original file is returned unchanged. A DTD
			// file that is configured but absent is an error.
			if (dtd != null) {
				if (dtd.exists()) {
					String insert = "<" + XmlTree._DOCTYPE + " " + _CODEBOOK + " " + _SYSTEM + " \"" + _FILEURI + dtd.getCanonicalPath() + "\">";
					// The DOCTYPE goes right after the XML declaration, which must stay first, or
					// at the very start when there is no declaration.
					pos = ddi.indexOf("<?xml");
					if (pos >= 0) {
						pos = ddi.indexOf(">", pos) + 1;
					} else {
						pos = 0;
					}
					if (pos > 0) {
						newddi = ddi.substring(0, pos) + cr + "\n" + insert + ddi.substring(pos);
					} else {
						newddi = insert + cr + "\n" + ddi;
					}
					// insert new xml file
					newfile = new File(file.getPath() + "~");
					writeFile(newfile.getPath(), newddi, XMLUtils.defaultEncoding);
				} else {
					Object[] params = { version, dtd.getPath() };
					throw new Exception(ServerTranslation.translate(64, params));
				}
			}
		}
		Vector<Object> study = new Vector<Object>(2);
		study.add(id);
		study.add(newfile);
		return study;
	}

	/**
	 * This method moves the contents of one File to another
	 * 
	 * @param source
	 *            source File
	 * @param destination
	 *            destination File
	 */
	public static void moveFile(File source, File destination) throws Exception {

		// The source is deleted only after the copy returns without an exception. The result of
		// delete is not checked.
		copyFile(source.getCanonicalPath(), destination.getCanonicalPath(), "");
		source.delete();
		return;
	}

	/**
	 * This method copies the contents of one File to another
	 * 
	 * @param source
	 *            source File
	 * @param destination
	 *            destination File
	 */
	public static void copyFile(File source, File destination) throws Exception {

		copyFile(source.getCanonicalPath(), destination.getCanonicalPath(), "");
		return;
	}

	/**
	 * This method copies the contents of one file to another
	 * 
	 * @param source
	 *            source file
	 * @param destination
	 *            destination file
	 */
	public static void copyFile(String source, String destination) throws Exception {

		copyFile(source, destination, "");
		return;
	}

	/**
	 * This method copies the contents of one file to another. If the source file is a directory, it copies the contents of the directory to the destination.
	 * 
	 * @param source
	 *            source file
	 * @param destination
	 *            destination file
	 * @param filter
	 *            the extension of the entries to copy from a directory; empty copies all entries
	 */
	public static void copyFile(String source, String destination, String filter) throws Exception {

		logger.debug("Copying file " + source + " to " + destination);

		File sourceFile = new File(source);
		File destFile = new File(destination);

		// copy directory
		if (sourceFile.isDirectory()) {
			// Only the last path level is created here, so the parent must already exist.
			if (!destFile.exists()) {
				// since directory does not exist, make it.
				destFile.mkdir();
			}
			String[] dirlist = sourceFile.list();
			for (String element : dirlist) {
				// The filter is a case-insensitive substring test on "." + filter anywhere in the
				// name. Filter "xml" matches "a.XML" and also "a.xml.bak".
				if (filter.length() == 0 || element.toUpperCase().indexOf("." + filter.toUpperCase()) > -1) {
					// A subdirectory is copied only if its own name passes the filter. It is then
					// copied whole, because the recursive call uses no filter.
					copyFile(source + File.separator + element, destination + File.separator + element);
				}
			}
		} else { // copy file

			// An existing directory as destination receives the file under the source's name.
			if (destFile.exists() && destFile.isDirectory()) {
				// If this is an existing directory, make this file into a child of that.
				destFile = new File(destFile, sourceFile.getName());
			}

			if (destFile.getParentFile() != null && destFile.getParentFile().exists() == false) {
				destFile.getParentFile().mkdirs();
			}

			try {
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(source));
				try {
					copyStream(in, destFile.getPath());
				} finally {
					in.close();
				}
			} catch (Exception e) {
				logger.error("Error copying file " + source + " to " + destination);
				throw e;
			}
		}

		return;
	}

	/**
	 * This method copies the contents of one File to another
	 * 
	 * @param source
	 *            source File
	 * @param destination
	 *            destination File
	 * @param excludes
	 *            vector of excluding filenames
	 */
	public static void copyFile(File source, File destination, Vector excludes) throws Exception {

		logger.debug("Copying file " + source + " to " + destination);

		if (source.isDirectory()) {

			if (!destination.exists()) { // since directory does not exist, make it.
				destination.mkdir();
			}
			String[] sourcelist = source.list();
			for (String element : sourcelist) {
				File src = new File(source, element);
				// check excuding vector for files that should not be copied
				boolean excluded = false;
				for (int i = 0; i < excludes.size(); i++) {
					Object excluder = excludes.elementAt(i);
					if (excluder instanceof File) {
						// A File excluder matches when its canonical path occurs anywhere in the
						// entry's canonical path, so everything below it is excluded as well.
						if (containsPath(src, (File) excludes.elementAt(i))) {
							excluded = true;
							break;
						}
					} else if (excluder instanceof String) {
						logger.debug("[FileOp][copyFile] excluder = '" + (String) excluder + "' in '" + src.getCanonicalPath() + "'?");
						// A String excluder matches as a suffix of the canonical path: "cache"
						// excludes both ".../data/cache" and ".../mycache". Excluders of other
						// types are ignored.
						if (src.getCanonicalPath().endsWith((String) excluder)) {
							logger.debug("[FileOp][copyFile] yes, excluded!");
							excluded = true;
							break;
						} else {
							logger.debug("[FileOp][copyFile] no, no excluded");
						}
					}
				}
				if (!excluded) {
					// Exclusions are only checked for the direct children of the top directory.
					// The two-argument copy used here copies the rest of the subtree without them.
					copyFile(src, new File(destination, element));
				}
			}
		} else { // copy file
			// Unlike the three-argument String copy, this branch neither creates missing parent
			// directories nor redirects into an existing directory.
			try {
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(source));
				copyStream(in, destination.getPath());
				in.close();
			} catch (Exception e) {
				logger.error("Error copying file " + source + " to " + destination);
				throw e;
			}
		}

		return;
	}

	/**
	 * This method copies the contents of an InputStream to a destination.
	 * 
	 * @param inStream
	 *            source InputStream
	 * @param destination
	 *            destination File
	 */
	public static void copyStream(InputStream inStream, String destination) throws Exception {

		logger.debug("Extracting file to " + destination);
		BufferedInputStream in = new BufferedInputStream(inStream);
		// The static type BufferedInputStream selects the other overload, so this call does not
		// recurse. The caller's stream is not closed here.
		copyStream(in, destination);
		return;
	}

	/**
	 * This method copies the contents of an BufferedInputStream to a destination.
	 * 
	 * @param in
	 *            BufferedInputStream
	 * @param destination
	 *            destination file
	 */
	public static void copyStream(BufferedInputStream in, String destination) throws Exception {

		try {
			// RandomAccessFile in "rw" mode does not truncate, so the destination is deleted
			// first. Otherwise an older, longer file would keep its trailing bytes after the copy.
			new File(destination).delete();
			RandomAccessFile out = new RandomAccessFile(destination, "rw");
			byte[] buffer = new byte[bufferSize];
			int len = 0;
			int read = 0;
			try {
				while (read > -1) {
					read = in.read(buffer, 0, bufferSize);
					// The final -1 from read is added too, so len ends one below the number of bytes
					// copied. The wait below only needs the file to reach that size.
					len += read;
					if (read > 0) {
						out.write(buffer, 0, read);
					}
				}
			} finally {
				out.close();
			}
			// Waits in 10 ms steps, with no limit, until the file system reports at least len
			// bytes.
			while (new File(destination).length() < len) {
				Thread.yield();
				Timer.sleep(10); // wait for write
			}
		} catch (Exception e) {
			logger.error(e, e);
			throw e;
		}
		return;
	}

	/**
	 * This method appends a file to the end of another
	 * 
	 * @param source
	 *            filename of the file to append to
	 * @param supplement
	 *            filename of the file to append
	 */
	public void appendFile(String source, String supplement) throws Exception {
		logger.debug("Appending " + source + " with " + supplement);
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(supplement));
			// Both lengths are cast to int, so files must stay under 2 GiB. The whole supplement
			// is held in memory.
			int supplen = (int) new File(supplement).length();
			byte[] buffer = new byte[supplen];
			try {
				in.readFully(buffer);
			} finally {
				in.close();
			}
			int srclen = (int) new File(source).length();
			RandomAccessFile out = new RandomAccessFile(source, "rw");
			// Seeking to the current length makes the write an append.
			try {
				out.seek(srclen);
				out.write(buffer);
			} finally {
				out.close();
			}
			// Waits in 10 ms steps, with no limit, until the reported length covers both parts.
			while (new File(source).length() < srclen + supplen) {
				Thread.yield();
				Timer.sleep(10); // wait for write
			}
		} catch (Exception e) {
			logger.error("Error appending " + source + " with " + supplement);
			throw e;
		}
		return;
	}

	/**
	 * This method appends a string to the end of a file
	 * 
	 * @param source
	 *            filename of the file to append to
	 * @param supplement
	 *            the string to append
	 */
	public void appendString(String source, String supplement) throws Exception {
		logger.debug("Appending " + source + " with cache");
		int srclen = (int) new File(source).length();
		// Passing the current length as index makes this an append at the end.
		appendString(source, supplement, srclen);
		return;
	}

	/**
	 * This method writes a string into a file at the given position
	 * 
	 * @param source
	 *            filename of the file to write to
	 * @param supplement
	 *            the string to write
	 * @param index
	 *            the position in the file to write at
	 */
	public void appendString(String source, String supplement, int index) throws Exception {
		logger.debug("Appending " + source + " with cache at " + index);
		try {
			int supplen = supplement.length();
			int srclen = (int) new File(source).length();
			RandomAccessFile out = new RandomAccessFile(source, "rw");
			out.seek(index);
			// writeBytes keeps only the low eight bits of each char. One byte is written per char,
			// so supplen equals the number of bytes written.
			out.writeBytes(supplement);
			out.close();
			while (new File(source).length() < srclen + supplen) {
				Thread.yield();
				Timer.sleep(10); // wait for write
			}
		} catch (Exception e) {
			logger.error("Error appending " + source + " with " + supplement);
			throw e;
		}
		return;
	}

	/**
	 * This method removes the file souce and/or any sub-directories it contains.
	 * 
	 * @param sourcefile
	 *            file to delete
	 * @param exclude
	 *            contents of this string will not be deleted
	 */
	public static void remove(String sourcefile, String exclude) throws Exception {

		remove(sourcefile, false, false, exclude);
		return;
	}

	/**
	 * This method removes the file souce and/or any sub-directories it contains.
	 * 
	 * @param sourcefile
	 *            file to delete
	 */
	public static void remove(String sourcefile) throws Exception {

		remove(sourcefile, false, false, "");
		return;
	}

	/**
	 * This method removes the the contents of a sub-directory
	 * 
	 * @param sourcefile
	 *            file to delete
	 */
	public static void empty(String sourcefile) throws Exception {

		remove(sourcefile, true, false, "");
		return;
	}

	/**
	 * This method removes the the contents of a sub-directory
	 * 
	 * @param sourcefile
	 *            file to delete
	 * @param exclude
	 *            contents of this string will not be deleted
	 */
	public static void empty(String sourcefile, String exclude) throws Exception {

		remove(sourcefile, true, false, exclude);
		return;
	}

	/**
	 * This method removes the files inside the directory and its sub-directories but leaves the folders themselves
	 * 
	 * @param sourcefile
	 *            directory to empty
	 */
	public static void emptyFolders(File sourcefile) throws Exception {

		remove(sourcefile.getCanonicalPath(), true, true, "");
		return;
	}

	/**
	 * This method removes the file, sourcefile and/or any sub-directories it contains. If leaveRoot = true the root directory is not removed. If leaveFolders is true - the files inside the
	 * folder(s) are removed - but not the folders themselves!
	 * 
	 * @param sourcefile
	 *            the folder to purge (possibly including subfolders)
	 * @param leaveRoot
	 *            don't delete the "sourcefile" specified as input (but still delete any files inside)
	 * @param leaveFolders
	 *            if a folder should leave behind substructure (subfolders/empty)
	 * @param exclude
	 *            contents of this string will not be deleted
	 */
	public static void remove(String sourcefile, boolean leaveRoot, boolean leaveFolders, String exclude) throws Exception {

		try {
			if (!leaveRoot)
				logger.debug("Removing " + sourcefile + " excluding:" + exclude);
			else
				logger.debug("Emptying " + sourcefile + " excluding:" + exclude);
			File basefile = new File(sourcefile);

			// For a plain file only the root removal below applies.
			if (basefile.isDirectory()) { // remove elements of folder
				String[] baselist = basefile.list();
				for (String element : baselist) {
					String target = sourcefile + File.separator + element;
					File targetfile = new File(target);
					// exclude is compared with entry names only, not with paths.
					if (!element.equals(exclude)) {
						if (targetfile.isDirectory()) { // recursive delete
							// leaveFolders is passed as leaveRoot too. With leaveFolders true each
							// subdirectory is emptied but kept; with false it is removed
							// completely. The same exclude name is checked at every depth.
							remove(target, leaveFolders, leaveFolders, exclude);
						} else { // individual file removal
							targetfile.delete();
							logger.debug("Deleting " + target);
							if (targetfile.exists()) {
								System.err.println("Sorry, cannot remove " + target + " right now");
							}
						}
					}
				}
			} // cannot remove contents of a file.

			if (!leaveRoot) { // remove the folder itself
				// A directory that still holds an excluded entry is not empty, so its delete fails
				// and this is only logged.
				if (!basefile.getName().equals(exclude)) {
					basefile.delete();
					if (basefile.exists()) {
						logger.error("Sorry, cannot remove " + sourcefile + " right now");
					}
				}
			}
		} catch (Exception e) {
			logger.error(e, e);
			throw e;
		}

		// Wait until no longer exists (might just be flush time required on this log (ie. on buffer)
		if (!leaveRoot) {
			// Removal of root
			File basefile = new File(sourcefile);
			int count = 0;
			// count adds the 10 ms of each sleep, so the wait gives up after about 5 seconds and
			// then logs.
			while (basefile.exists() && count < 5000) {
				Thread.yield();
				Timer.sleep(10); // wait for delete?
				count += 10;
			}
			if (basefile.exists()) {
				logger.error("Sorry, cannot remove " + sourcefile + " right now");
			}
		}

		return;
	}

	/**
	 * This method returns true if the file path contains another file path
	 * 
	 * @param file
	 *            filepath
	 * @param path
	 *            sub filepath
	 */
	public static boolean containsPath(File file, File path) throws Exception {

		// This is a substring test, not a prefix test: "/data/ab" contains "/data/a", and a match
		// anywhere in the string counts.
		return (file.getCanonicalPath().indexOf(path.getCanonicalPath()) >= 0);
	}

	/**
	 * This method returns true if the abstract directory has a file.
	 * 
	 * @param directory
	 *            abstract directory
	 */
	public static boolean containsFile(File directory) {

		// The directory itself as exclude never equals a regular file, so any regular file at any
		// depth counts.
		return containsFile(directory, directory);
	}

	/**
	 * This method returns true if the abstract directory has a file.
	 * 
	 * @param directory
	 *            abstract directory
	 * @param exclude
	 *            exclude abstract file
	 */
	public static boolean containsFile(File directory, File exclude) {

		boolean status = false;

		if (directory.isDirectory()) {
			File[] files = directory.listFiles();
			for (int index = 0; index != files.length; index++) {
				// Empty subdirectories count as holding no file. The search stops at the first
				// regular file found.
				if (containsFile(new File(directory.getPath(), files[index].getName()), exclude)) {
					status = true;
					break;
				}
			}
		} else if (directory.isFile()) {
			if (!directory.equals(exclude)) {
				status = true;
				logger.debug("Success!");
			}
		}
		return (status);
	}

	/**
	 * This method swaps the filenames
	 * 
	 * @param source
	 *            filename
	 * @param target
	 *            filename
	 */
	public void swapNames(String source, String target) throws Exception {
		logger.debug("Swapping file names in '" + source + "' and '" + target + "'");
		// The temporary name source + "~" must not already exist. If a later move fails, the first
		// file is left under that name.
		String temp = source + "~";
		File sourceFile = new File(source);
		File targetFile = new File(target);
		File tempFile = new File(temp);
		FileUtils.move(sourceFile, new File(temp));
		FileUtils.move(targetFile, new File(source));
		FileUtils.move(tempFile, new File(target));
		return;
	}

	/**
	 * This method converts unix file to dos file
	 * 
	 * @param source
	 *            Unix file
	 * @return a dos file
	 */
	static public StringBuffer unix2Dos(StringBuffer source) throws Exception {
		StringBuffer target = new StringBuffer(); // dos file
		target.append(source.toString());
		int x = 0; // source index
		int cnt = 0; // char count
		try {
			for (x = 0; x < source.length(); x++) {
				if (source.charAt(x) == '\n' && (x == 0 || source.charAt(x - 1) != '\r')) {
					// cnt counts the '\r' already inserted, which shifts every later position in
					// target. For example, "a\nb\n" becomes "a\r\nb\r\n".
					target.insert(x + cnt, '\r');
					cnt++;
				}
			}
		} catch (Exception e) {
			logger.error("Error converting to DOS format at character " + x);
			throw e;
		}
		return target;
	}

	/**
	 * This method writes a file from a string
	 * 
	 * @param target
	 *            filename
	 * @param content
	 *            content
	 */
	public static void writeFile(File target, String content) throws Exception {

		writeFile(target.getCanonicalPath(), content);
	}

	/**
	 * This method writes a file from a string with encoding char set.
	 * 
	 * @param target
	 *            filename
	 * @param content
	 *            content
	 * @param encoding
	 *            char set like "UTF8" or "ISO8859-1". If null the bytes are produced by StringUtils.stringToBytes
	 */
	public static void writeFile(File target, String content, String encoding) throws Exception {

		writeFile(target.getCanonicalPath(), content, encoding);
	}

	/**
	 * This method writes a file from a string
	 * 
	 * @param target
	 *            filename
	 * @param content
	 *            content
	 */
	public static void writeFile(String target, String content) throws Exception {
		logger.debug("writing " + target + " from string content");
		try {
			// FileWriter uses the platform default charset.
			PrintWriter outFile = new PrintWriter(new BufferedWriter(new FileWriter(target)));
			outFile.print(content);
			outFile.close();
		} catch (Exception e) {
			logger.error("Error writing " + target + " with " + content);
			throw e;
		}
		return;
	}

	/**
	 * This method writes a file from a string with encoding char set.
	 * 
	 * @param target
	 *            filename
	 * @param content
	 *            content
	 * @param encoding
	 *            char set like "UTF8" or "ISO8859-1". If null the bytes are produced by StringUtils.stringToBytes
	 */
	public static void writeFile(String target, String content, String encoding) throws Exception {
		logger.debug("writing " + target + " from string content with encoding: " + encoding);
		try {
			// With no encoding, the bytes come from StringUtils.stringToBytes instead of a
			// charset.
			if (encoding != null) {
				PrintWriter outFile = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(target), encoding)));
				outFile.print(content);
				outFile.close();
			} else {
				new File(target).delete();
				BufferedOutputStream outFile = new BufferedOutputStream(new FileOutputStream(target));
				outFile.write(StringUtils.stringToBytes(content));
				outFile.flush();
				outFile.close();
			}
		} catch (Exception e) {
			logger.error("Error writing " + target);
			throw e;
		}
		return;
	}

	/**
	 * This method converts a (text) file to a string.
	 * 
	 * @param file
	 *            filename
	 * @return the file content in a string
	 */
	public static String fileToString(File file) throws Exception {

		return fileToString(file.getPath());
	}

	/**
	 * This method converts a file to a string.
	 * 
	 * @param source
	 *            filename
	 * @return the file content in a string
	 */
	public static String fileToString(String source) throws Exception {

		logger.debug("Reading " + source);
		RandomAccessFile raf = new RandomAccessFile(source, "r");
		// The length is cast to int, so files must stay under 2 GiB.
		int srclen = (int) new File(source).length();
		byte[] out = new byte[srclen];
		raf.read(out, 0, srclen);
		raf.close();
		return StringUtils.bytesToString(out);
	}

	/**
	 * This method converts a file to a string using charset.
	 * 
	 * @param source
	 *            filename
	 * @param charset
	 *            character encoding
	 * @return the file content in a string
	 */
	public static String fileToString(String source, String charset) throws Exception {

		return fileToString(new File(source), charset);
	}

	/**
	 * This method converts a file to a string using charset.
	 * 
	 * @param source
	 *            filename
	 * @param charset
	 *            character encoding
	 * @return the file content in a string
	 */
	public static String fileToString(File source, String charset) throws Exception {

		logger.debug("Reading " + source.getPath() + " with encoding:" + charset);
		RandomAccessFile raf = new RandomAccessFile(source, "r");
		int srclen = (int) source.length();
		byte[] out = new byte[srclen];
		raf.read(out, 0, srclen);
		raf.close();
		return new String(out, charset);
	}

	/**
	 * This method converts a DOS file to a string with cr.
	 * 
	 * @param sourcefile
	 *            filename
	 * @return the file content in a string
	 */
	static public String fileToStringDOS(String sourcefile) throws Exception {

		StringBuffer contents = new StringBuffer();
		String line;
		try {
			RandomAccessFile raf = new RandomAccessFile(sourcefile, "r");
			// RandomAccessFile.readLine turns each byte into one char without decoding, so
			// multi-byte encodings come out as separate chars. Every line, the last one included,
			// gets cr + "\n".
			while ((line = raf.readLine()) != null) {
				contents.append(line + cr + "\n");
			}
			raf.close();
		} catch (Exception e) {
			throw e;
		}
		return contents.toString();
	}

	/**
	 * This method converts a file to an XML string.
	 * 
	 * @param file
	 *            filename
	 * @param language
	 *            the Language string (could be null) which is added as a suffix to the IDNo or ID attribute.
	 * @return the file content in a string
	 */
	public static String xmlFileToString(File file, String language) throws Exception {

		return xmlFileToString(file, language, 0);
	}

	/**
	 * This method converts a file to an XML string, read through FileUtils.xmlFileToString with the given size.
	 * 
	 * @param file
	 *            filename
	 * @param language
	 *            the Language string (could be null) which is added as a suffix to the IDNo or ID attribute.
	 * @param size
	 *            the size passed on to FileUtils.xmlFileToString
	 * 
	 * @return the file content in a string
	 */
	public static String xmlFileToString(File file, String language, int size) throws Exception {

		String contents = FileUtils.xmlFileToString(file.getPath(), size);

		if (language != null) {
			String id = getID(contents);
			// This check makes the call idempotent. Id "abc" with language "en" becomes "abc_en",
			// and a second pass leaves it unchanged.
			if (!id.endsWith("_" + language)) {
				// replace IDNo or codebook attribute ID with a language suffix
				id = id + "_" + language;
				int pos1 = contents.indexOf("<" + _CODEBOOK);
				int pos2 = contents.indexOf(">", pos1);
				String ID = "";
				if (pos1 >= 0 && pos2 > 0 && pos2 > pos1) {
					// if there are any problems parsing the codeBook tag, do the tag replace below
					try {
						// parse the existing attribute Value ID - if any
						ID = getAttributeWithValue(contents.substring(pos1, pos2) + "/>".trim(), "ID");
					} catch (Exception e) {
					}
				}
				// When the id came from IDNo there is no ID attribute. One is added right after
				// the first "<codeBook", and IDNo stays unchanged.
				if (ID.equals("")) {
					// ID attribute does not exist, add ID="id":
					contents = contents.replaceFirst("<codeBook", "<codeBook " + "ID=\"" + id + "\" ");
				} else {
					// replace the existing ID Value:
					contents = contents.replaceFirst(" ID=[\"']" + ID + "['\"]", " ID=\"" + id + "\"");
				}
			}
		}
		return contents;
	}

	//
	// Other operations
	//

	public String getIllegal(String entry, String[] illegal) {

		// Returns the first array entry that occurs in entry, or "" if none does.
		for (String element : illegal) {
			if (entry.indexOf(element) >= 0) {
				return element;
			}
		}
		return "";
	}

	/*
	 * This method returns true if the string contains only alphanumeric characters
	 */
	public boolean isAlphaNumeric(String str) {

		// An empty string gives true, and non-ASCII letters and digits count.
		for (int x = 0; x < str.length(); x++) {
			char ch = str.charAt(x);
			if (!Character.isDigit(ch) && !Character.isLetter(ch)) {
				return false;
			}
		}
		return true;
	}

	/*
	 * This method returns the extension
	 */
	static public String getExtension(File file) {

		return getExtension(file.getName());
	}

	/*
	 * This method returns the extension
	 */
	static public String getExtension(String filename) {

		int i = filename.lastIndexOf('.');
		// A dot at position 0 or at the end gives no extension. ".profile" and "name." return "",
		// while "data.SAV" returns "sav".
		if (i > 0 && i < filename.length() - 1) {
			return filename.substring(i + 1).toLowerCase();
		}
		;
		return "";
	}

	/**
	 * This method returns the case extension
	 */
	public static String getCaseExtension(String datafile) {

		String ext = getExtension(datafile);
		// Restores the exact case of the two known suffixes; other extensions stay lower case.
		if (ext.equalsIgnoreCase(NSDstatSuffix)) {
			return NSDstatSuffix;
		} else if (ext.equalsIgnoreCase(NSDcubeSuffix)) {
			return NSDcubeSuffix;
		} else {
			return ext;
		}
	}

	/*
	 * This method sets the extension
	 */
	static public String setExtension(File source, String extension) {

		return setExtension(source.getPath(), extension);
	}

	/*
	 * This method sets the extension
	 */
	static public String setExtension(String source, String extension) {
		// Paths containing a separator are made canonical first, so the result may become
		// absolute.
		if (source.indexOf(File.separator) >= 0) {
			try {
				source = new File(source).getCanonicalPath();
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		// Only the text after the last dot changes, so ("a.txt","xml") gives "a.xml". A name
		// without a dot is returned unchanged, with no extension added.
		int pos = source.lastIndexOf(".");
		if (pos >= 0)
			return source.substring(0, pos + 1) + extension;
		else
			return source;
	}

	/*
	 * This method removes the extension
	 */
	static public String removeExtension(String source) {

		if (source.indexOf(File.separator) >= 0) {
			try {
				source = new File(source).getCanonicalPath();
			} catch (Exception e) {
			}
		}
		int pos = source.lastIndexOf(File.separator);
		if (pos >= 0)
			pos = source.indexOf(".", pos + 1) >= 0 ? source.lastIndexOf(".") : -1;
		else
			pos = source.lastIndexOf(".");
		if (pos >= 0)
			return source.substring(0, pos);
		else
			return source;
	}

	/*
	 * This method returns the file name
	 */
	static public String getName(File source) {

		return getName(source.getPath());
	}

	/*
	 * This method returns the file name
	 */
	static public String getName(String source) {

		if (source.indexOf(File.separator) >= 0) {
			try {
				source = new File(source).getCanonicalPath();
			} catch (Exception e) {
			}
		}
		int pos = source.lastIndexOf(File.separator);
		if (pos >= 0)
			return source.substring(source.lastIndexOf(File.separator) + 1);
		else
			return source;
	}

	/*
	 * This method returns the file id
	 */
	static public String getId(File source) {

		// Only the file name is used, so the result holds no directory.
		return getId(source.getName());
	}

	/*
	 * This method returns the file id
	 */
	static public String getId(String source) {
		if (source.indexOf(File.separator) >= 0) {
			try {
				source = new File(source).getCanonicalPath();
			} catch (Exception e) {
			}
		}
		// Cut at the last dot: "s1.F2.xml" gives "s1.F2".
		int pos2 = source.lastIndexOf(".");
		if (pos2 >= 0)
			return source.substring(0, pos2);
		else
			return source;
	}

	public static String getShortName(String source) {
		String name = new File(source).getName();
		// Only the last extension is dropped, so "a.tar.gz" gives "a.tar".
		int pos = name.lastIndexOf(".");
		if (pos >= 0) {
			return name.substring(0, pos);
		} else {
			return name;
		}
	}

	/** This method returns the study id. */
	static public String parseIDNo(String ddi) {
		String id = "";
		int pos1 = ddi.indexOf("<" + _STDYDSCR);
		// tweak to ensure that only the id from _stdyDscr is parsed:
		int pos2 = ddi.indexOf("<" + _IDNO, pos1);
		int pos3 = ddi.indexOf(">", pos2) + 1;
		int pos4 = ddi.indexOf("</", pos3);
		if (pos1 >= 0 && pos2 >= 0 && pos3 >= 0 && pos4 > 0 && pos4 > pos3)
			id = ddi.substring(pos3, pos4).trim();
		return id;
	}

	public static String getIDNo(String ddi) {
		String id = "";

		// Unlike parseIDNo, this takes the first IDNo anywhere in the document.
		int pos2 = ddi.indexOf("<" + _IDNO);
		int pos3 = ddi.indexOf(">", pos2) + 1;
		int pos4 = ddi.indexOf("</", pos3);
		if (pos2 >= 0 && pos3 >= 0 && pos4 > 0 && pos4 > pos3)
			id = ddi.substring(pos3, pos4).trim();
		return id;
	}

	/**
	 * Handles the case where the attribute ID= occurs several times in the Code:Book line - or spaces are placed either side of the '=' character. Returns a String just like the input String,
	 * except that the originalId has been replaced with newId (as an attribute of codeBook and in the IDNo tags).
	 * 
	 * @param ddi
	 *            the ddi where to perform the substitution
	 * @param originalId
	 *            The String to substitute
	 * @param newId
	 *            the replacing string
	 * @return the modified ddi string
	 */
	public static String replaceIdInDDI(String ddi, String originalId, String newId) {
		String codeBookStr = "<" + _CODEBOOK;
		int codeBookPos = ddi.indexOf(codeBookStr);
		// run through the xml first to find out whether we are not within quotes (for attribute
		// parsing)
		boolean withinQuotes = false;
		boolean withinComment = false;
		boolean escapeNextChar = false;
		boolean withinCodebook = true; // start the search immediately after "<codeBook"

		int idStartPos = -1; // start of original ID=
		int idEndPos = -1; // pos of end of original ID=

		// The scan starts just past "<codeBook" and stops once both ends are found. It skips XML
		// comments and any char after a backslash. Only double quotes are tracked, so an "ID"
		// inside a double-quoted value is ignored.
		for (int i = codeBookPos + codeBookStr.length(); i < ddi.length() && (idStartPos == -1 || idEndPos == -1); i++) {
			if (withinComment) {
				if (ddi.startsWith("-->", i)) {
					withinComment = false;
					i += 2;
				}
			} else if (escapeNextChar) {
				escapeNextChar = false; // do nothing: basically skip over
			} else {
				char c = ddi.charAt(i);
				if (c == '\\') {
					escapeNextChar = true;
				} else if (ddi.startsWith("<!--", i)) {
					withinComment = true;
					i += 3;
				} else {
					// here we are not within comments, nor is the current character escaped
					if (!withinQuotes && withinCodebook) {
						// The first "ID" outside quotes, before the start tag's '>', marks the
						// start.
						if (idStartPos == -1 && ddi.startsWith("ID", i)) {
							idStartPos = i;
						} else if (c == '>') {
							withinCodebook = false;
						}
					}
					if (c == '"') {
						withinQuotes = !withinQuotes;
						if (!withinQuotes && idStartPos != -1 && idEndPos == -1 && withinCodebook) {
							// The end is the closing quote of the first value after the start. The
							// replaced span is therefore, e.g., ID="abc without its closing quote,
							// which is appended with the rest.
							idEndPos = i;
						}
					}
				}
			}
		}
		StringBuilder result = new StringBuilder("");
		// With no ID attribute the codeBook tag is left untouched, but IDNo elements are still
		// rewritten below.
		if (idStartPos == -1 || idEndPos == -1) {
			// no original ID= was found: don't touch the string
			result.append(ddi);
		} else {
			if (idStartPos == -1 || idEndPos == -1) {
				idEndPos = 0;
			} else {
				String part1 = ddi.substring(0, idStartPos);
				String part2rep = ddi.substring(idStartPos, idEndPos);
				// If this ID appears several times, only the first occurrence is replaced
				result.append(part1);
				// originalId and newId act as a regex and a replacement, here and in the IDNo step
				// below. A '.', '$' or backslash in them keeps its regex meaning.
				result.append(part2rep.replaceFirst(originalId, newId));
			}
			// append the rest after the original ID part
			result.append(ddi.substring(idEndPos));
		}

		// we handled the root node: Codebook. There is also a tag in the stdyDscr:
		// This one is always
		// followed by ( one or more spaces) etc.
		String candidateDDI = result.toString();

		// Every IDNo element whose content is exactly originalId is rewritten. The whitespace
		// around it is kept through $1 and $2.
		return candidateDDI.replaceAll("<IDNo>(\\s*)" + originalId + "(\\s*)</IDNo>", "<IDNo>$1" + newId + "$2</IDNo>");
	}

	/**
	 * Returns a RDF/egms string just like the input RDF/egms String, except that all <br>
	 * occurrences of the originalId have been replaced with newId (in the resource - and externalId tags).
	 * 
	 * @param egmsRdf
	 *            the RDF/egms string where to perform the substitution
	 * @param originalId
	 *            The String to substitute
	 * @param newId
	 *            the replacing string
	 * @return the modified RDF/egms string
	 */
	public static String replaceIdInEgmsRdf(String egmsRdf, String originalId, String newId) {
		String old1 = "/obj/cEGMSResource/" + originalId;
		String new1 = "/obj/cEGMSResource/" + newId;
		String old2 = "<n7:externalId>" + originalId + "</n7:externalId>";
		String new2 = "<n7:externalId>" + newId + "</n7:externalId>";
		String result = "";
		// Plain-text replace of every occurrence, in both the resource path and the externalId
		// element; no regex is involved.
		result = egmsRdf.replace(old1, new1);
		result = result.replace(old2, new2);
		return result;
	}

	/** This method returns the id. */
	static public String getID(String ddi) {
		String id = "";

		// check if it is a codebook - then it is the "ID"
		// attribute of the codeBook tag:
		int pos1 = ddi.indexOf("<" + _CODEBOOK);
		int pos2 = ddi.indexOf(">", pos1);
		if (pos1 >= 0 && pos2 > 0 && pos2 > pos1) {
			try {
				id = getAttributeWithValue(ddi.substring(pos1, pos2) + "/>".trim(), "ID");
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		// The codeBook ID attribute takes precedence, and the first IDNo inside stdyDscr is the
		// fallback. "" means neither was found.
		if (id.equals("")) // no such codebook 'id'-id available -> parse id from stdyDscr: IDNO tag:
			id = parseIDNo(ddi);

		return id;
	}

	public static String getID(File ddipath) throws Exception {
		return getID(ddipath, null);
	}

	/**
	 * Get the DDI ID from a DDI file.
	 * 
	 * @param ddipath
	 *            the DDI file
	 * @param language
	 *            the Language string (could be null) added as suffix to the ID or IDNo if not null.
	 * @return the DDI ID of the file
	 * @throws Exception
	 *             if a DDI ID cannot be parsed
	 */
	public static String getID(File ddipath, String language) throws Exception {
		String ddi = "";

		for (int size = 200; size < ddipath.length(); size += 100) {
			ddi = xmlFileToString(ddipath, language);
			// stopping criteria - stop when the codeBook tag is found
			int pos1 = ddi.indexOf("<" + _CODEBOOK);
			int pos2 = ddi.indexOf(">", pos1);
			if (pos1 >= 0 && pos2 > 0 && pos2 > pos1) {
				break;
			}
		}
		String id = getID(ddi);
		// Throws when neither an ID attribute nor an IDNo in stdyDscr can be found.
		if (id.equals("")) {
			// Read the whole file as a last resort and parse the IDNo
			ddi = xmlFileToString(ddipath, language);
			id = parseIDNo(ddi);
			if (id.equals("")) {
				throw new Exception(ServerTranslation.translate(61) + " " + ddipath);
			}
		}
		return id;
	}

	/*
	 * This method flattens the IDNo (insert study ID)
	 */
	public Vector<String> flattenIDNo(String ddi) {

		// Returns a pair: the first IDNo value inside stdyDscr, then the rewritten document.
		String id = "";
		Vector<String> pair = new Vector<String>();

		StringBuffer newddi = new StringBuffer(ddi);

		int pos1 = ddi.indexOf("<" + _STDYDSCR);
		int pos2 = ddi.indexOf("<" + _IDNO, pos1); // take first idno
		int pos3 = ddi.indexOf(">", pos2) + 1;
		int pos4 = ddi.indexOf("</", pos3);
		int pos5 = ddi.indexOf(">", pos4);
		if (pos3 >= 0 && pos4 > 0 && pos4 > pos3)
			id = ddi.substring(pos3, pos4).trim();
		// add ID to pair
		pair.add(id);

		String cache = newddi.substring(pos2, pos5);
		// Line breaks and tabs inside the IDNo element, up to its closing '>', are removed.
		cache = replace(cache, '\n', "");
		cache = replace(cache, '\r', "");
		cache = replace(cache, '\t', "");
		newddi.delete(pos2, pos5);
		newddi.insert(pos2, cache.trim());

		pos2 = newddi.indexOf("<" + _IDNO, pos1);
		pos3 = newddi.indexOf(">", pos2) + 1;
		pos4 = newddi.indexOf("</", pos3);
		pos5 = newddi.indexOf(">", pos4);

		cache = newddi.substring(pos3, pos4);
		// All spaces in the value are removed, not only leading and trailing ones.
		cache = replace(cache, ' ', ""); // remove spaces
		newddi.delete(pos3, pos4);
		newddi.insert(pos3, cache.trim());

		pair.add(newddi.toString());

		return pair;
	}

	/** This method returns the codebook version. */
	static public String getCodeBookVersion(String ddi) {

		String version = "";
		int pos1 = ddi.indexOf("<" + _CODEBOOK);
		int pos2 = ddi.indexOf(">", pos1);
		if (pos1 >= 0 && pos2 > 0 && pos2 > pos1) {

			try {
				version = getAttributeWithValue(ddi.substring(pos1, pos2) + "/>".trim(), "version");
			} catch (Exception e) {
				logger.error(e, e);
			}

		}
		// Stays "" when there is no codeBook tag or no version attribute.
		return version;
	}

	/*
	 * This method replaces every occurrence of a character in the entry
	 */
	public String replace(String entry, char what, String with) {

		StringBuffer cache = new StringBuffer();
		for (int x = 0; x < entry.length(); x++) {
			if (entry.charAt(x) == what) {
				cache.append(with);
			} else {
				cache.append(entry.charAt(x));
			}
		}
		return cache.toString();
	}

	public String replace(String entry, String what, String with) {

		StringBuffer cache = new StringBuffer(entry);
		int pos;
		int start = 0;
		int whatLength = what.length();
		int withLength = with.length();
		for (pos = entry.indexOf(what, start); pos >= 0; pos = cache.toString().indexOf(what, start)) {
			cache.replace(pos, pos + whatLength, with);
			start = pos + withLength;
		}
		;
		return cache.toString();
	}

	/*
	 * This method removes extra escape characters from the name
	 */
	public String unEscape(String source) {

		StringBuffer ue = new StringBuffer(source);
		int pos;
		// The > 0 test keeps a doubled separator at position 0, as in a UNC prefix. Both "a//b"
		// and "a///b" become "a/b".
		while ((pos = ue.toString().indexOf(File.separator + File.separator)) > 0) {
			ue.deleteCharAt(pos);
		}
		return ue.toString();
	}

	/*
	 * This method trims trailing and leading white space from a line
	 */
	public String trimLine(String line) {

		return line.trim();
	}

	/*
	 * This method removes the doctype statement
	 */
	public String removeDOCTYPE(String ddi) {

		int pos2;
		StringBuffer newddi = new StringBuffer(ddi);
		int pos1 = newddi.toString().indexOf("<" + XmlTree._DOCTYPE);
		pos2 = newddi.toString().indexOf(">", pos1) + 1;
		// Line breaks right after the DOCTYPE are removed too, so no empty line is left.
		while (newddi.charAt(pos2) == '\r' || newddi.charAt(pos2) == '\n') {
			pos2++;
		}
		;
		if (pos1 >= 0 && pos2 > 0)
			newddi.delete(pos1, pos2);
		return newddi.toString();
	}

	/*
	 * This method returns the xml declaration
	 */
	public String getXmlDeclaration(String source) throws Exception {

		// Returned when no declaration appears before the first line containing "<codeBook" in any
		// case.
		String xmlDecl = "<" + _XMLDECL + " " + _VERSION + " ?>";
		String msg = "Extracting xml header from " + source;
		logger.debug(msg);
		RandomAccessFile inFile = null;
		try {
			inFile = new RandomAccessFile(source, "r");
			String line;
			int start;
			while ((line = inFile.readLine()) != null) {
				// The declaration must sit on one line, with a space after "<?xml".
				if ((start = line.indexOf("<" + _XMLDECL + " ")) >= 0) {
					StringBuffer lineCache = new StringBuffer();
					lineCache.append(line);
					int end = line.indexOf(">", start + 1);
					if (end > start) {
						xmlDecl = lineCache.substring(start, end + 1).trim();
						lineCache.delete(start, end + 1);
					}
					{
						line = lineCache.toString();
					}
					break;
				}
				if (line.toUpperCase().indexOf("<" + _CODEBOOK.toUpperCase()) >= 0) {
					break;
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (inFile != null) {
				inFile.close();
			}
		}
		return xmlDecl;
	}

	/**
	 * This method parses an xml line and returns any tag based attribute identified by the parameter attribute. By this is meant: return a String corresponding to any attribute value specified by the
	 * token in the String given as parameter attribute.
	 * 
	 * 
	 * @param tag
	 *            the xmlLine to scan for attributes
	 * @param attribute
	 *            the attribute to search for
	 * 
	 * @return the attribute value
	 */
	public static String getAttributeWithValue(String tag, String attribute) throws Exception {

		// tag must be a complete element; callers close an open start tag with "/>".
		XmlTree tagTree = new XmlTree();
		tagTree.buildTree(tag, null, null, null, null);
		XmlNode root = tagTree.getDocRoot();
		return root.getValueOfAttributeTagged(attribute);
	}

	/**
	 * Parses an xml line and returns if there is an attribute identified by the first <code>String</code> parameter - and that the value of this attribute is identical to (or ignoring case is the same
	 * as) the <code>String</code> identified in the third parameter.
	 * 
	 * 
	 * @param tag
	 *            the xmlLine to scan for attributes
	 * @param attribute
	 *            the attribute to search for
	 * @param value
	 *            the value of the corresponding attribute (if any).
	 * @param ignoreCase
	 *            whether to perform an equalsIgnoreCase check or just equals. True means case insensitive.
	 * 
	 * @return true if the attribute has the given value
	 */
	public boolean containsAttributeWithValue(String tag, String attribute, String value, boolean ignoreCase) throws Exception {

		XmlTree tagTree = new XmlTree();
		tagTree.buildTree(tag, null, null, null, this);
		XmlNode root = tagTree.getDocRoot();
		if (ignoreCase) {
			if ((root.getValueOfAttributeTagged(attribute)).equalsIgnoreCase(value)) {
				return true;
			}
		} else {
			if ((root.getValueOfAttributeTagged(attribute)).equals(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Re-encodes the input String through the bytes of XMLUtils.defaultEncoding.
	 * 
	 * @param val
	 * @return the re-encoded String
	 * @throws Exception
	 *             if the default encoding is not supported by the vm.
	 */
	public String toDefaultEncoding(String val) throws Exception {
		return StringUtils.bytesToString(val.getBytes(XMLUtils.defaultEncoding));
	}

	/**
	 * This method converts a varlist list any delimiter to a varlist usible with the standard delimiter " "
	 * 
	 * @param varlist
	 *            the variable list
	 * @param varNamesTable
	 *            table of variable names
	 * @param alphaDelimiter
	 *            a delimiter that is different than the standard "."
	 * @return the converted variable list
	 */
	public static String convertVariables(String varlist, Hashtable<String, String> varNamesTable, String alphaDelimiter) throws Exception {

		if (varlist == null) {
			return null;
		}

		String token = "";
		boolean condition = false;
		StringBuffer newVarList = new StringBuffer();
		// CURR splits varlist into segments that alternate between expressions, tokenized by
		// whitespace, and literal conditions wrapped in alphaDelimiter. StringTokenizer skips
		// empty segments, so two adjacent CURR shift this alternation.
		StringTokenizer outer = new StringTokenizer(varlist, CURR);
		while (outer.hasMoreTokens()) {
			String expression = outer.nextToken();
			if (condition) {
				newVarList.append(alphaDelimiter + expression + alphaDelimiter);
				condition = false;
			} else {
				StringTokenizer inner = new StringTokenizer(expression);
				while (inner.hasMoreTokens()) {
					// token survives across segments, so the first token of a segment is compared
					// with the last token of the previous one.
					String lastToken = token;
					token = inner.nextToken();
					// A space is added only when neither token contains an operator or separator.
					// "a.F1 b.F1" gives "a b", and "x.F1 >= 3" gives "x>=3".
					if (!isOperator(token, _equalities) && !isOperator(lastToken, _equalities) && !isOperator(token, _separators) && !isOperator(lastToken, _separators)
							&& newVarList.length() > 0) {
						newVarList.append(" ");
					}
					if (isVariable(token)) {
						String variable = null;
						if (varNamesTable != null) {
							// A table entry wins; otherwise the file id after the last dot is
							// dropped.
							variable = varNamesTable.get(token);
						}
						if (variable != null) {
							newVarList.append(variable);
						} else {
							newVarList.append(getVarName(token));
						}
					} else {
						newVarList.append(token);
					}
				}
				condition = true;
			}
		}
		return newVarList.toString();
	}

	/**
	 * This method converts a varlist list any delimiter to a varlist usible with the standard delimiter " "
	 * 
	 * @param varlist
	 *            the variable list
	 * @param alphaDelimiter
	 *            a delimiter that is different than the standard "."
	 * @return the converted variable list
	 */
	public static String convertVariables(String varlist, String alphaDelimiter) throws Exception {

		return convertVariables(varlist, null, alphaDelimiter);
	}

	public static boolean isOperator(String token, String[] operators) {

		for (String operator : operators) {
			// This is a substring test: "-" matches any token with a hyphen, and ">=" also
			// contains ">".
			if (token.indexOf(operator) >= 0) {
				return true;
			}
		}
		return false;
	}

	public static boolean isVariable(String token) {

		// a variable has a dot that is not part of a number and no comparison operator
		int pos;
		// Needs a dot after the first char that is not the last char, and no '=', '<' or '>'.
		// "age.F1" is a variable. "1.5" and "12.F1" are not, because the part before the dot
		// parses as an int.
		if ((pos = token.indexOf(".")) > 0 && token.indexOf("=") < 0 && token.indexOf("<") < 0 && token.indexOf(">") < 0 && token.substring(pos).length() > 1) {
			try {
				Integer.parseInt(token.substring(0, pos).trim());
			} catch (Exception e1) {
				try {
					Integer.parseInt(token.substring(pos).trim());
				} catch (Exception e2) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isVariableFile(String token) {

		// ".F" must appear after the first char.
		if (token.indexOf(".F") > 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isDerived(String fid) {

		return fid.equals(_fderivedID);
	}

	public static String getVarName(String varfile) {

		int lastDotIndex = varfile.lastIndexOf(".");
		// The last dot splits the name, so "a.b.F1" gives "a.b".
		if (lastDotIndex < 0) { // case name without file id after dot
			return varfile;
		} else {
			return varfile.substring(0, lastDotIndex);
		}
	}

	public static String getFileID(String varfile) {

		// Without a dot the whole string is returned, since lastIndexOf gives -1.
		return varfile.substring(varfile.lastIndexOf(".") + 1);
	}

	/*
	 * This methid extracts the ID from a data file name
	 */
	public String getDataFileID(String datafile) throws Exception {

		// "data_F2" gives "F2"; without "_" the whole string is returned.
		return datafile.substring(datafile.lastIndexOf("_") + 1);
	}

	public static File getDatasetDDI(File datafile) throws Exception {

		String file = datafile.getName();
		// "study_F1.nsdstat" gives "study". With no "_" the part before the last dot is used, and
		// the method throws when neither is present.
		int pos = file.lastIndexOf("_");
		if (pos < 0) {
			pos = file.lastIndexOf(".");
		}
		if (pos < 0) {
			Object[] params = { datafile.getPath() };
			throw new Exception(ServerTranslation.translate(67, params));
		}
		return getDatasetDDI(file.substring(0, pos));
	}

	public String getFileName(String id, String varfile) {

		String filename = varfile.substring(varfile.lastIndexOf(".") + 1);
		return makeShortFileName(id, filename);
	}

	public static String getShortFileName(String pathName) {

		int pos1 = pathName.lastIndexOf(File.separator);
		int pos2 = pathName.lastIndexOf(".");
		// The name must contain a dot after the last separator, or substring throws.
		return pathName.substring(pos1 + 1, pos2);
	}

	/*
	 * This methid makes a short file name
	 */
	public String makeShortFileName(String id, String fileID) {

		// File ids starting with "M" are used alone; others get the study id, so ("s1","F2") gives
		// "s1_F2".
		if (fileID.indexOf("M") != 0) {
			return id + "_" + fileID;
		} else {
			return fileID;
		}
	}

	/**
	 * This method returns the file name of a datafile that contains one of the documented variables given in varlist.
	 * 
	 * @param id
	 *            dataset id
	 * @param varlist
	 *            a list of variable documented in the DDI
	 * @return a file name
	 */
	public static String parseFileName(String id, String varlist) throws Exception {

		String fileName = null;
		StringTokenizer t = new StringTokenizer(varlist);
		while (t.hasMoreTokens()) {
			String token = t.nextToken();
			if (isVariable(token)) {
				String fid = getFileID(token);
				// Variables of the derived file id are skipped, and the first other variable
				// decides the file.
				if (!isDerived(fid)) {
					fileName = getDataFile(id, fid).getCanonicalPath();
					break;
				}
			}
		}
		if (fileName != null) {
			return fileName;
		} else {
			// Thrown when no non-derived variable occurs in varlist.
			throw new Exception(ServerTranslation.translate(0) + ": " + ServerTranslation.translate(1));
		}
	}

	/**
	 * Returns a newly generated, empty temporary directory in the web accessible temp directory.
	 * 
	 * @return the newly generated directory.
	 * @throws IOException
	 *             if the file cannot be generated.
	 */
	public static File getDownloadTempDirectory() throws IOException {

		// createTempFile reserves a unique name, and the file is then replaced by a directory of
		// that name. deleteOnExit removes it at exit only if it is empty then, because File.delete
		// does not remove non-empty directories.
		File tmpDir = File.createTempFile("download", null, TelnebexConfig.getWebAccessibleTempDir());
		tmpDir.delete();
		tmpDir.mkdirs();
		tmpDir.deleteOnExit();
		return tmpDir;
	}

	/*
	 * Examples of versions are as follows: 1.5B 2.0 2.0-Beta1.1 2.0-DanishExt.3 2.1-Beta1.6 The main purpose of this method is to return integers which can be compared to return the latest
	 * version The integers could be: 150 200 210 etc... Only the digits are used, letters are ignored...
	 */
	static public int getVersionAsInteger(String version) {
		StringBuffer ver = new StringBuffer();
		for (int x = 0; x < version.length(); x++) {
			if (Character.isDigit(version.charAt(x))) {
				ver.append(version.charAt(x));
			}
		}
		// Only digits are kept, padded to three. "1.5B" gives 150 and "2.0" gives 200, but
		// "2.0-Beta1.1" gives 2011, since every digit counts. No digits give 0. A number too large
		// for an int is logged and also gives 0.
		while (ver.length() < 3) {
			ver.append("0"); // add trailing 0's
		}
		int versionInt = 0;
		try {
			versionInt = Integer.parseInt(ver.toString());
		} catch (Exception e) {
			logger.error("Warning: cannot parse version " + ver + " to an integer");
		}
		return versionInt;
	}

	public static File escapeSAS(File file) throws Exception {

		String path = file.getParent();
		String name = file.getName();
		StringBuffer newname = new StringBuffer();
		int pos = name.lastIndexOf("."); // retain extension
		for (int x = 0; x < name.length(); x++) {
			char ch = name.charAt(x);
			// Everything but letters, digits, '_' and the last dot becomes '_': "my data-1.sav"
			// gives "my_data_1.sav".
			if (!Character.isDigit(ch) && !Character.isLetter(ch) && ch != '_' && x != pos) {
				newname.append("_");
			} else {
				newname.append(ch);
			}
		}
		return new File(path, newname.toString());
	}

	/**
	 * This method gives a file in the specified directory whose name is made unique by a millisecond timestamp
	 * 
	 * @param directory
	 *            a directory
	 * @return a unique file
	 */
	public static synchronized File getUniqueFile(File directory, String prefix, String extension) throws Exception {

		// test that the minimum (but sufficient) granularity actually has changed
		long start = new Date().getTime();
		long current = start;
		// Waits until the millisecond clock moves past the start. Because the method is
		// synchronized, each call in this JVM gets a later millisecond than the previous one, so
		// names with the same directory and prefix differ.
		while (current == start) {
			Timer.sleep(1);
			current = new Date().getTime();
		}
		SimpleDateFormat date = new SimpleDateFormat();
		date.applyPattern("yyyy-MM-dd-HH-mm-ss-SSS");
		// A null extension adds no dot.
		String ext = (extension == null) ? "" : "." + extension;
		return new File(directory, prefix + date.format(new Date()) + ext);
	}

	/**
	 * Reads in character encoding definition from the properties file.
	 * 
	 * <pre>
	 *   E.g. encoding=windows-1250
	 * </pre>
	 */
	public static String getEncoding(File properties) throws Exception {
		logger.debug("Loading properties: " + properties);
		Properties props = new Properties();
		java.io.FileInputStream in = new java.io.FileInputStream(properties);
		try {
			props.load(in);
		} finally {
			in.close();
		}
		// null when the file has no "encoding" key.
		return (String) props.get(ENCODING);
	}

	/**
	 * Gets a display name from a properties file name like strings_da.properties or translations_da.properties. The display name is based on where the language and country code. A language and
	 * country code look like da - or en_US. Capitalization is irrelevant. More than two parts will lead to a curious name.
	 * 
	 * @param properties
	 *            a properties file
	 * 
	 * @return a display language
	 */
	public static String getDisplayName(File properties) {
		String name = getShortName(properties.getName());
		int pos = name.indexOf("_");
		// The text after the first "_" of the base name is taken as the language:
		// "strings_da.properties" gives "da". Without "_" the whole base name is used, and "en_US"
		// is passed as one language string.
		String locale = name.substring(pos + 1);
		return (new Locale(locale)).getDisplayName();
	}

	/**
	 * Gets a input language code from a properties file like strings_da.properties to be parsed. Input file do not need to exist
	 * 
	 * @param id
	 *            the file id
	 * 
	 * @return the parsed locale, or null
	 */
	public static String getLocale(String id) {

		String locale = null;
		int pos = id.lastIndexOf("_");
		// An "_" at position 0 is not taken as a suffix. parseLocale failures leave null.
		if (pos > 0) {
			try {
				locale = I18n.parseLocale(id.substring(pos + 1));
			} catch (Exception e) {
			}
		}
		return locale;
	}

	/**
	 * Make a DDI ID based on its input ID and language code
	 * <p>
	 * E.g. getLanguageId("myid","fr") returns "myid_fr"
	 * 
	 * @param id
	 *            the study ID
	 * @param language
	 *            the language code
	 * @return the DDI ID based on its input ID and language code
	 */
	public static String getLanguageId(String id, String language) {

		return StringUtils.isWhitespace(language) ? id : id + "_" + language;
	}

	public static String getBaseId(String id) {
		String baseId = id;
		String locale = getLocale(id);
		if (locale != null) {
			// "myid_fr" gives "myid", but only because "fr" parses as a locale.
			int pos = id.lastIndexOf("_");
			baseId = id.substring(0, pos);
		}
		return baseId;
	}

	public static String literalPropEncode(String language, String value) {

		// Already wrapped values start with PARA and are returned as they are, so encoding twice
		// changes nothing.
		if (value.startsWith(getLiteralPropWrapOpen())) { // already encoded
			return value;
		}
		if (language.equals("")) {
			language = getTranslationFallBackLanguage();
		}
		// The format is PARA + language + CURR + value + CURR, so ("en","Title") gives
		// "¶en¤Title¤".
		return getLiteralPropWrapOpen(language) + value + getLiteralPropWrapClose();
	}

	/**
	 * Takes an encoded multilingual property literal value and converts it into a Hashtable of real values; key = LanguageCode.
	 * <p>
	 * If the literal contains no multilingual information an empty Hashtable is returned
	 */
	public static Hashtable<String, String> getLanguageEncodedStringAsHash(String value) {
		// Decodes a Literal property into a key-value Hashtable
		Hashtable<String, String> translatedStrings = new Hashtable<String, String>(); // empty Hashtable
		String lang;
		String translated_value;
		String open = FileOp.getLiteralPropWrapOpen();
		String close = FileOp.getLiteralPropWrapClose();

		if (value != null && value.equals("") == false) {
			if (!value.contains(open)) { // contains no language
				return translatedStrings;
			}
			// StringTokenizer treats each char of the delimiter string as a delimiter and skips
			// empty tokens; open and close are single chars here. "¶en¤Title¤¶da¤Titel¤" gives
			// {en=Title, da=Titel}. A language with no text maps to "", and a repeated language
			// keeps its last value.
			StringTokenizer mainTokenizer = new StringTokenizer(value, open);
			while (mainTokenizer.hasMoreTokens()) { // one element per encoded language
				StringTokenizer subTokenizer = new StringTokenizer(mainTokenizer.nextToken(), close);
				lang = null;
				translated_value = null;
				if (subTokenizer.hasMoreTokens()) {
					lang = subTokenizer.nextToken();
				}
				if (subTokenizer.hasMoreTokens()) {
					translated_value = subTokenizer.nextToken();
				} else {
					translated_value = "";
				}
				if (lang != null && translated_value != null) {
					translatedStrings.put(lang, translated_value);
				}
			}
			return translatedStrings;
		}
		return translatedStrings;
	}

	public static Object[] literalPropDecode(String rdfClassNamespace, Object value) {

		// The below if() section should always be processed as long as rdfClassNamespace is a class
		// that allows multilingual property values.

		// Currently the following classes support multilingual property values:
		// - http://www.telnebex.org/rdf/common/Server#Server
		// - http://www.telnebex.org/rdf/faster/Catalog#Catalog

		Object[] values = { value, null };

		// The result is {value, language}, and language stays null whenever nothing is decoded. In
		// multi-language mode the encoded string is returned as it is.
		if (ThreadLocalLanguageSettingStorage.get() == ThreadLocalLanguageSetting.MULTI_LANGUAGE) {
			return values; /// no decoding
		}

		if (!isMultilingualClassNamespace(rdfClassNamespace)) {
			return values; /// no decoding
		}

		// else process if it is a string literal that is encoded as a Multilanguage object
		// The below if() phase must always be processed if rdfClassNamespace gives one of the
		// multilanguage supporting classes defined above.
		if (!(value instanceof String)) {
			return values; /// no decoding
		}

		String property = value.toString();

		// check for encoding
		if (!property.startsWith(getLiteralPropWrapOpen())) { // not encoded
			return values; // no decoding
		}

		Hashtable<String, String> translations = getLanguageEncodedStringAsHash(property);
		if (translations.size() == 0) {
			return values; // default language
		}
		String language = null;
		// processing each language in the order they are defined
		Locale[] locales = I18n.getAcceptedLocales();
		// The first accepted locale present in the table wins, in accepted-locale order.
		for (Locale locale : locales) {
			language = locale.getLanguage();
			if (translations.containsKey(language)) {
				return new Object[] { translations.get(language), language };
			}
		}

		// if no languages in locale translations then pick the first one from the HashTable
		language = (String) translations.keySet().toArray()[0];
		return new Object[] { translations.get(language), language };

	}

	public static boolean isMultilingualClassNamespace(String rdfClassNamespace) {
		// This is an exact comparison against the two namespaces, so a value with a "#" fragment
		// does not match.
		if (!rdfClassNamespace.equals("http://www.telnebex.org/rdf/faster/Catalog") && !rdfClassNamespace.equals("http://www.telnebex.org/rdf/common/Server"))
			return false;
		return true;
	}

	public static String getLiteralPropWrapOpen(String language) {
		if (language.equals("")) {
			language = getTranslationFallBackLanguage();
		}
		return PARA + language + CURR;
	}

	public static String getLiteralPropWrapOpen() {
		return PARA;
	}

	public static String getLiteralPropWrapClose() {
		return CURR;
	}

	public static String getRootCauseOfError(Exception e) {
		if (e == null) {
			return "???";
		}
		return getRootCauseOfError(e.getMessage());
	}

	public static String getRootCauseOfError(String message) {
		if (message == null) {
			return "???";
		}

		int pos = message.indexOf("root cause");

		// The message is cut to start at "root cause" only when that text is not at position 0.
		// The result holds at most 500 chars and is trimmed.
		if (pos > 0) {
			message = message.substring(pos);
		}

		return message.substring(0, Math.min(500, message.length())).trim();
	}

	/**
	 * Returns true if the attribute name refers to a multilingual text, i.e. label or comment.
	 * 
	 * @param name
	 *            the attribute name
	 * @return true for label or comment (case insensitive)
	 */
	public static boolean isMultilingualField(String name) {
		if ("label".equalsIgnoreCase(name) || "comment".equalsIgnoreCase(name))
			return true;
		return false;
	}

}
