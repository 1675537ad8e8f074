/*
 * Swing action that writes the policy editor's text to a file and reports the outcome through the
 * editor. actionPerformed saves to the editor's current file through write. write logs success and
 * records the absolute path as the editor's file, or reports the error to the editor and the
 * logger. SaveAsAction reuses write after a target has been chosen.
 */
package telnebex.server.acu;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.KeyStroke;

import telnebex.server.translation.ServerTranslation;

class SaveAction extends AbstractAction {
	
	PolicyEditor parent;
	JFileChooser chooser;
	
	public SaveAction(JFileChooser chooser, PolicyEditor parent) {
		this(chooser, parent, ServerTranslation.translate("save"));	
	}
	
	public SaveAction(JFileChooser chooser, PolicyEditor parent, String name) {
		this(chooser, parent, name, true);	
	}
	
	public SaveAction(JFileChooser chooser, PolicyEditor parent, 
											String name, boolean addAccelerator) {
		super(name);

		this.chooser = chooser;
		this.parent = parent;
		
		// Only this variant binds Ctrl+S and registers on the chooser, so chooser action events
		// also save to the current file.
		if (addAccelerator) {
			putValue(
					AbstractAction.ACCELERATOR_KEY, 
					KeyStroke.getKeyStroke("ctrl S")
			);
			chooser.addActionListener(this);
		}
	}
	
	public void write(File file) {
		try {
			FileOutputStream fileout = new FileOutputStream(file);
			try {
				String text = parent.getText();
				// getBytes encodes with the platform default charset.
				byte[] bytes = text.getBytes();
				fileout.write(bytes);
			} finally {
				fileout.close();
			}
			Object[] params = {file.getAbsolutePath()};
			parent.log(ServerTranslation.translate("saved.as", params));
			parent.setFile(file.getAbsolutePath());
		} catch (Exception e) {
			parent.error(ServerTranslation.translate("unable.to.save") + ": " + e);
			PolicyEditor.logger.error(e, e);
		}
	}
	

	public void actionPerformed(ActionEvent e) {
		write(parent.getCurrentOpenACUFile());
	}

}
