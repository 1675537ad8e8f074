package telnebex.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter showing directories and files with one extension (case ignored).
 */
public class ExtensionFileFilter extends FileFilter {

	private String extension;
	private String description;

	public ExtensionFileFilter(String extension, String description) {
		this.extension = extension;
		this.description = description;
	}

	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith("." + extension.toLowerCase());
	}

	public String getDescription() {
		return description;
	}
}
