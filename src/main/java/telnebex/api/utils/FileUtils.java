package telnebex.api.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers. Text read or written without an encoding is carried one char per byte
 * (StringUtils.bytesToString/stringToBytes), so a read followed by a write gives back the same
 * bytes whatever the file's encoding.
 */
public class FileUtils {

	/**
	 * Renames from to to, or copies and deletes when a rename is not possible (e.g. across file
	 * systems). The target must not exist.
	 */
	public static void move(File from, File to) throws IOException {
		if (from.renameTo(to))
			return;
		if (!from.exists())
			throw new IOException("Cannot move " + from + " to " + to + ": source does not exist");
		if (to.exists())
			throw new IOException("Cannot move " + from + " to " + to + ": target exists");
		if (from.isDirectory()) {
			if (!to.mkdirs())
				throw new IOException("Cannot create directory " + to);
			File[] files = from.listFiles();
			for (int i = 0; i < files.length; i++)
				move(files[i], new File(to, files[i].getName()));
			if (!from.delete())
				throw new IOException("Cannot delete " + from);
		} else {
			copy(from, to);
			if (!from.delete()) {
				to.delete();
				throw new IOException("Cannot move " + from + " to " + to);
			}
		}
	}

	public static void copy(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) > 0)
			out.write(buffer, 0, len);
	}

	/**
	 * The text after the last '.' of the name, "" if there is none.
	 */
	public static String getExtension(File file) {
		String name = file.getName();
		int pos = name.lastIndexOf('.');
		return pos < 0 ? "" : name.substring(pos + 1);
	}

	/**
	 * A new, empty directory with a unique name in the system temp directory.
	 */
	public static File createTempDir(String prefix) throws IOException {
		File dir = File.createTempFile(prefix, "");
		if (!dir.delete() || !dir.mkdirs())
			throw new IOException("Cannot create temporary directory " + dir);
		return dir;
	}

	public static File createTempFile(String prefix) throws IOException {
		return createTempFile(prefix, null);
	}

	public static File createTempFile(String prefix, String suffix) throws IOException {
		return File.createTempFile(prefix, suffix);
	}

	public static String readAll(File file) throws IOException {
		return readAll(new FileInputStream(file));
	}

	public static String readAll(String path) throws IOException {
		return readAll(new File(path));
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static String readAll(InputStream in) throws IOException {
		return StringUtils.bytesToString(readBytes(in, 0));
	}

	public static void writeAll(File file, String content) throws IOException {
		writeBytes(file, StringUtils.stringToBytes(content));
	}

	public static void writeAll(String path, String content) throws IOException {
		writeAll(new File(path), content);
	}

	public static void writeAll(File file, String content, String enc) throws IOException {
		writeBytes(file, content.getBytes(enc));
	}

	public static void writeAll(String path, String content, String enc) throws IOException {
		writeAll(new File(path), content, enc);
	}

	public static String textFileToString(String path, String enc) throws IOException {
		return new String(readBytes(new FileInputStream(path), 0), enc);
	}

	/**
	 * The file decoded with the encoding its XML declaration names (UTF-8 if none). A size above
	 * 0 reads only the first size bytes.
	 */
	public static String xmlFileToString(String path, int size) throws IOException {
		byte[] bytes = readBytes(new FileInputStream(path), size);
		int end = 0;
		while (end < bytes.length && end < 1024 && bytes[end] != '\n' && bytes[end] != '\r')
			end++;
		String decl = XMLUtils.getXMLDecl(new String(bytes, 0, end, "ISO-8859-1"));
		String enc = decl == null ? null : XMLUtils.scanXMLDecl(decl, "encoding");
		if (enc == null || enc.length() == 0)
			enc = XMLUtils.defaultEncoding;
		return new String(bytes, enc);
	}

	/**
	 * Replaces every occurrence of search by repl in a UTF-8 text file.
	 */
	public static void fileReplace(File file, String search, String repl) throws IOException {
		String text = textFileToString(file.getPath(), "UTF-8");
		writeAll(file, StringUtils.replace(text, search, repl), "UTF-8");
	}

	/**
	 * Deletes everything inside dir and keeps dir itself.
	 */
	public static void deleteContent(File dir) throws IOException {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++)
			recursiveDelete(files[i]);
	}

	/**
	 * Deletes file, and for a directory everything in it; throws if anything stays.
	 */
	public static void recursiveDelete(File file) throws IOException {
		if (file.isDirectory())
			deleteContent(file);
		if (!file.delete() && file.exists())
			throw new IOException("Cannot delete " + file);
	}

	private static byte[] readBytes(InputStream in, int size) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((size <= 0 || out.size() < size) && (len = in.read(buffer, 0, size <= 0 ? buffer.length : Math.min(buffer.length, size - out.size()))) > 0)
				out.write(buffer, 0, len);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static void writeBytes(File file, byte[] bytes) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}
}
