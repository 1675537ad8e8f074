/*
 * Save-as action that shows the file chooser again and again until the user cancels or picks a
 * file inside the user-defined ACU policy directory, then saves through the inherited write. A
 * selection outside that directory brings up a warning dialog and moves the chooser back to that
 * directory before asking again.
 */
package telnebex.server.acu;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.translation.ServerTranslation;

class SaveAsAction extends SaveAction {

	PolicyEditor parent;
	JFileChooser chooser;
	
	public SaveAsAction(JFileChooser chooser, PolicyEditor parent) {
		// Passing false leaves Ctrl+S to SaveAction and keeps this instance from registering as a
		// chooser listener.
		super(chooser, parent, ServerTranslation.translate("save.as"), false);
		this.chooser = chooser;
		this.parent = parent;
	}

	public void actionPerformed(ActionEvent e) {
		try {
				String rootfile = parent.getCurrentOpenACUFileName();
				File rootdir = null;
				// The chooser starts in the user-defined directory only when the editor already
				// has a current file name; otherwise it keeps its last directory.
				if (rootfile != null && rootfile.length() != 0) {
					rootdir = TelnebexConfig.getUserDefinedCUPolicyDir();
					chooser.setCurrentDirectory(rootdir);
				}
				boolean fileOk = false;
				while (!fileOk) {
					int retval = chooser.showDialog(parent, ServerTranslation.translate("save"));
					// Cancel or error ends the action without saving; any other result goes on to
					// the directory check.
					if (retval == JFileChooser.CANCEL_OPTION || retval == JFileChooser.ERROR_OPTION) return;
					File f = chooser.getSelectedFile();
					if (!parent.fileIsFromUserdefinedACUDir(f)) {
					    JOptionPane.showMessageDialog(parent, 
					                                  ServerTranslation.translate("can.only.save.to.userdefined.acu.catalog",
					                                                               new Object[]{TelnebexConfig.getUserDefinedCUPolicyDir()}),
					                                                               ServerTranslation.translate("warning"),
   											JOptionPane.WARNING_MESSAGE);	
                        chooser.setCurrentDirectory(TelnebexConfig.getUserDefinedCUPolicyDir());
					} else {			
						// write reports its own errors, so the loop ends here even if the file could
						// not be written.
						write(f.getAbsoluteFile());
						fileOk = true;
					}
				}
		} catch (Exception ex) {
			parent.error(ServerTranslation.translate("unable.to.save") + ": " + ex);
			PolicyEditor.logger.error(ex, ex);
		}
	}
}
