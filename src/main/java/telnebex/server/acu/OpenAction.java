/*
 * Lets the user pick a policy file through a shared chooser that opens in the configured user
 * policy directory. The selected file's absolute path goes to PolicyEditor.setFile. Any exception
 * is shown through the editor's error and logged.
 */
package telnebex.server.acu;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.translation.ServerTranslation;

class OpenAction extends AbstractAction {
    PolicyEditor parent;
    JFileChooser chooser;


    public OpenAction(JFileChooser chooser, PolicyEditor parent) {
    	super(ServerTranslation.translate("open"));
    	this.chooser = chooser;
    	this.parent = parent;
    }

    public void actionPerformed(ActionEvent e) {
    	try {
    		// Show dialog; this method does not return until dialog is closed
    		chooser.setCurrentDirectory(TelnebexConfig.getUserDefinedCUPolicyDir());
    		int retval = chooser.showDialog(parent, ServerTranslation.translate("select"));
    		// Cancel or error leaves the editor unchanged; any other return value is treated as a
    		// selection.
    		if (retval == JFileChooser.CANCEL_OPTION ||
    			retval == JFileChooser.ERROR_OPTION) {
    			return;
    		}
    		File f = chooser.getSelectedFile();
    		parent.setFile(f.getAbsolutePath());
    	} catch (Exception ex) {
    		parent.error(ServerTranslation.translate("unable.to.open")+": "+ex);
    		PolicyEditor.logger.error(ex, ex);
    	}
    }
}
